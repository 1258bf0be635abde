package app.callbacks;

import P1.a_2;

public interface StateMarker extends a_2 {
}

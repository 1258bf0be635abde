package app.callbacks;

import P1.a_2;

public interface ResultMarker extends a_2 {
}

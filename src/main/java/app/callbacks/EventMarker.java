package app.callbacks;

import P1.a_2;

public interface EventMarker extends a_2 {
}

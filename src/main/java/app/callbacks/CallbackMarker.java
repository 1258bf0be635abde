package app.callbacks;

import P1.a_2;

public interface CallbackMarker extends a_2 {
}

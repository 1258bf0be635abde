package app.callbacks;

import P1.a_2;

public interface ProviderMarker extends a_2 {
}

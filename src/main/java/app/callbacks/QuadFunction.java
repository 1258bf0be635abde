package app.callbacks;

import P1.a_2;

public interface QuadFunction extends a_2 {
    Object invoke(Object obj, Object obj2, Object obj3, Object obj4);
}

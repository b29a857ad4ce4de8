package com.quasatro.core.interfaces;

public interface Itemizable extends IDHolder {
}

package com.quasatro.core.interfaces;

public interface IconItem {
    String getIconUri();
}

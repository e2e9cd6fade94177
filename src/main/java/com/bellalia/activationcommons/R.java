package com.bellalia.activationcommons;

public final class R
{
    private R()
    {
    }
}

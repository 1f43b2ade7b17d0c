package com.fennevex.network;

public final class R
{
    private R()
    {
    }

    public static final class string
    {
        private string()
        {
        }

        /** Application name. */
        public static final int app_name = 0x7f050000;
    }
}

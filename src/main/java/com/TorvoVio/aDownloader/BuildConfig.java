package com.TorvoVio.aDownloader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

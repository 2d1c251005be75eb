package com.TorvoVio.aDownloader.rss;

parcelable RssFeedSettings;

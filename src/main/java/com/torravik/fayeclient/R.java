package com.torravik.fayeclient;

public final class R {}

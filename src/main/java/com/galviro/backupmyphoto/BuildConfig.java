package com.galviro.backupmyphoto;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}

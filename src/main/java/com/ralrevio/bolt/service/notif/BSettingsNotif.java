/*
 * Exposes a notif's remote id, drawable icon resource, non-null title and content, and non-null
 * time instant.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;

public interface BSettingsNotif {
	long getRemoteId();
	@DrawableRes int getIcon();
	@NonNull String getTitle();
	@NonNull String getContent();
	@NonNull TimeInstant getTime();
}

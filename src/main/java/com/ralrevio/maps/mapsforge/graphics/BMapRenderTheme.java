/*
 * Supplies mapsforge with a fixed render theme, preferring a copy in an external folder over one
 * packed in the app's assets. The constructor decides once which source to use;
 * getRenderThemeAsStream then opens the file from disk or through the asset manager, and
 * getRelativePathPrefix reports the theme's folder.
 */
package com.ralrevio.maps.mapsforge.graphics;

import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;

public class BMapRenderTheme implements XmlRenderTheme {
    private static final String THEME_MAPSFORGE = "mapsforge-bolt";
    private static final String THEME_FILE = THEME_MAPSFORGE + ".xml";

    @NonNull
    private final AssetManager mAssetManager;
    @NonNull
    private final File mThemeFile;
    /**
     * True only when the external theme file existed at construction; later changes on disk are
     * not noticed.
     */
    private final boolean mUseExternalThemeFiles;

    /**
     * Null unless set: theme resources are then found through getRelativePathPrefix and
     * BMapGraphicsFactory.platformSpecificSources.
     */
    @Nullable
    private XmlThemeResourceProvider mResourceProvider;

    /**
     * Falls back to the asset folder when the external folder is null or lacks the theme file; the
     * asset copy is not checked for existence here.
     */
    public BMapRenderTheme(@Nullable File externalThemeFolder,
                           @NonNull File assetsThemeFolder,
                           @NonNull AssetManager assetManager) {
        mAssetManager = assetManager;
        if (externalThemeFolder != null) {
            File externalThemeFile = getThemeFile(externalThemeFolder);
            if (externalThemeFile.exists()) {
                mThemeFile = externalThemeFile;
                mUseExternalThemeFiles = true;
            } else {
                mThemeFile = getThemeFile(assetsThemeFolder);
                mUseExternalThemeFiles = false;
            }
        } else {
            mThemeFile = getThemeFile(assetsThemeFolder);
            mUseExternalThemeFiles = false;
        }
    }

    @Override
    @Nullable
    public String getRelativePathPrefix() {
        // A theme folder "themes" gives "themes/mapsforge-bolt".
        return mThemeFile.getParent();
    }

    @Override
    @Nullable
    public InputStream getRenderThemeAsStream() throws FileNotFoundException {
        if (mUseExternalThemeFiles) {
            return new FileInputStream(mThemeFile);
        } else {
            try {
                // The path is the assets theme folder plus the theme file, read relative to the
                // assets root. An unreadable asset is logged and yields null instead of an
                // exception.
                return mAssetManager.open(mThemeFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @NonNull
    private static File getThemeFile(@NonNull File themeFolder) {
        // Layout is folder/mapsforge-bolt/mapsforge-bolt.xml, so "themes" gives
        // "themes/mapsforge-bolt/mapsforge-bolt.xml".
        File theme = new File(themeFolder, THEME_MAPSFORGE);
        return new File(theme, THEME_FILE);
    }

    @Override
    @Nullable
    public XmlRenderThemeMenuCallback getMenuCallback() {
        return null;
    }

    /**
     * Ignored: this theme offers no style menu (see getMenuCallback).
     */
    @Override
    public void setMenuCallback(@Nullable XmlRenderThemeMenuCallback menuCallback) {
    }

    @Override
    @Nullable
    public XmlThemeResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

    @Override
    public void setResourceProvider(@Nullable XmlThemeResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;
    }
}

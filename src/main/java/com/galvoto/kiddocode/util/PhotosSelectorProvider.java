package com.galvoto.kiddocode.util;

import android.support.v4.content.FileProvider;

/**
 * Android PhotosSelector content provider class
 */
public class PhotosSelectorProvider extends FileProvider
{
}

/*
 * Stand-in for the mapper of the served data binding adapters library (adapters 1.3.1), which
 * the app's mapper names as its dependency. That library has no binding layouts, so it maps none.
 */
package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}

package com.brasario.main.utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/*
  Title, icon and intent of an application which can handle cropping requests.
 */
public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}

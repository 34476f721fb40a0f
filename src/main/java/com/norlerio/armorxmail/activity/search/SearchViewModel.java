package com.norlerio.armorxmail.activity.search;

import androidx.lifecycle.c0;

public class SearchViewModel extends c0 {
}

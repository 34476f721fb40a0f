/*
 * Empty lifecycle-scoped ViewModel that SearchFragment obtains; it holds no state.
 */
package com.norlerio.armorxmail.activity.search;

import androidx.lifecycle.ViewModel;

public class SearchViewModel extends ViewModel {
}

package it.tallarel.android.fenix2.widget

/**
 * Base of the adapters shown by the app's [ViewPager]; pages are plain views, so subclasses add
 * and remove them in instantiateItem and destroyItem.
 */
abstract class PagerAdapter : android.support.v4.view.PagerAdapter()

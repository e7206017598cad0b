package it.soltaria.mobile.legalmail.ui;

/**
 * Base interface that the activities hosting a BaseFragment must implement.
 */
interface BaseFragmentListener {

}

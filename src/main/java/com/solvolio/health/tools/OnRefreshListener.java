/*
 * Callback contract with two no-argument hooks, onDownPullRefresh and onLoadMoring, that
 * implementers supply.
 */
package com.solvolio.health.tools;

public interface OnRefreshListener {  
	    public void onDownPullRefresh();  
	      
	    public void onLoadMoring();  
}

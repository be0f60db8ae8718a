/*
 * Declares accessors to store and read back a facet identifier string.
 */
package com.priretec.fido.client.com;

public interface UAFAPI {
	
	void setFacetId(String facetId);
	
	String getFacetId();
}

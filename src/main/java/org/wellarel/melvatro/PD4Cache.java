package org.wellarel.melvatro;

import org.wellarel.cache.ResourceCache;

/**
 * The cache of loaded documents and resources of a MELVATRO instance; it can be handed to
 * another instance with MELVATRO.setCache().
 */
public class PD4Cache {

    private ResourceCache resourceCache;

    public ResourceCache getResourceCache() {
        return resourceCache;
    }

    public void setResourceCache(ResourceCache resourceCache) {
        this.resourceCache = resourceCache;
    }
}

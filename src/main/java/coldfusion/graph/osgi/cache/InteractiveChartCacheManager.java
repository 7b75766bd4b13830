package coldfusion.graph.osgi.cache;

import coldfusion.graph.cache.InvalidCacheDirectoryException;

import java.io.File;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;

public class InteractiveChartCacheManager 
{

	private static volatile CacheManager cacheMgr = null;
	private String cachePath;
	private int cacheSize;
	private int timeToLive;
	private int cacheType;
	
	private static InteractiveChartCacheManager interactiveChartCacheManager = new InteractiveChartCacheManager();
	
	private InteractiveChartCacheManager(){
		
	}
	
	public static InteractiveChartCacheManager getInstance(){
		return interactiveChartCacheManager;		
	}
	
	public Ehcache getChartsCache(String cacheName)
	{
		if(cacheMgr == null)
		{ 
			// The manager is built once, on the first call, so path, size and time to live must be
			// set beforehand; later setter calls do not change the running cache.
			synchronized(this)
			{
				if (cacheMgr == null)
				{
					//Create a Cache Configuration.
					Configuration cacheManagerConfig = new Configuration(); 
					CacheConfiguration config = new CacheConfiguration();
					
					//Use the given name for both the cache manager and the cache
					cacheManagerConfig.setName(cacheName);
					config.setName(cacheName);
					config.setOverflowToDisk(true); //always be true for this cache
					config.setDiskPersistent(true); //always be true for this cache
					
					DiskStoreConfiguration diskStoreConfig = cacheManagerConfig.getDiskStoreConfiguration();
					if(diskStoreConfig == null)
					{
						diskStoreConfig = new DiskStoreConfiguration();
						cacheManagerConfig.diskStore(diskStoreConfig);
					}
						
					// Contents live under this directory, which setCachePath has already created
					// or checked.
					diskStoreConfig.path(cachePath); //path where cache contents are saved
					// Only one element is kept on the heap, so almost all entries overflow to
					// disk.
					config.setMaxEntriesLocalHeap(1); // the number of elements that may be stored in this Cache's memory store.
					config.setMaxEntriesLocalDisk(cacheSize); //the number of elements that may be stored in this Cache's disk store.
					// The time to live is in seconds, and it applies to every element in this
					// cache.
					config.setTimeToLiveSeconds(timeToLive); //Sets the time to live for an element before it expires
					
					cacheManagerConfig.addCache(config);
					cacheMgr = new CacheManager(cacheManagerConfig);
				}
			}
		}
		
		Ehcache cache = null;
		if(cacheMgr != null)
		{
			cache = cacheMgr.getEhcache(cacheName);
			cache.getCacheEventNotificationService().registerListener(new ChartCacheEventListener());
		}
			
		return cache;
	}
	
	public void closeCacheMgr() {
		if (cacheMgr != null)
			cacheMgr.shutdown();
		cacheMgr = null;
	}

	public void setCachePath(String cacheDir) {
		File f = new File(cacheDir);
		// A missing directory is created first, and then existence is checked again.
		if(!f.exists()){
			f.mkdirs();
		}
		// A path that exists as a plain file, or could not be created, throws
		// InvalidCacheDirectoryException and leaves the old path in place.
		if (f.exists() && f.isDirectory()){
			cachePath = cacheDir;
		}else{
			throw new InvalidCacheDirectoryException(cacheDir);
		}
	}
	
	public String getCachePath(){
		return cachePath;
	}	
	
	public int getCacheSize() {
		return cacheSize;			
	}
	
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}
	
	public int getCacheType() {
		return cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}
}

/*
 * Holds one process-wide Ehcache manager that stores disk tiers under ehcache/data, relative to
 * the working directory. It hands out named caches, creating each on first request: getCache makes
 * a heap-plus-disk cache and getMemCache a heap-only one, in one shared namespace.
 */
package nc.cloudinspect.service.utils;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;

/**
 * 缓存工具类
 */
@SuppressWarnings("rawtypes")
public class CacheUtils {

	public static CacheManager cacheManager = null;

	static {
		cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
				.with(CacheManagerBuilder.persistence("ehcache/data")).build(true);
	}
	
	/**
	 * Nothing here rebuilds the manager, so this must be the last use of the class.
	 */
	public static void closeCache() {
		cacheManager.close();
	}

	/**
	 * 获取缓存（堆内存加磁盘），不存在时创建
	 * @param name 缓存名称
	 * @param K 键类型
	 * @param V 值类型
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Cache<?, ?> getCache(String name, Class<?> K, Class<?> V) {
		Cache<?, ?> cache = cacheManager.getCache(name, K, V);
		if (cache == null) {
			// The synchronized method keeps two threads from both finding no cache and both
			// calling createCache for one name. Up to 10000 entries stay on heap, with up to 1 GB
			// on disk.
			cache = cacheManager.createCache(name,
					CacheConfigurationBuilder.newCacheConfigurationBuilder(K, V,
						ResourcePoolsBuilder.newResourcePoolsBuilder()
						.heap(10000, EntryUnit.ENTRIES)
						.disk(1, MemoryUnit.GB)).build());
		}
		return cache;
	}
	
	/**
	 * 获取内存缓存，不存在时创建
	 * @param name 缓存名称
	 * @param K 键类型
	 * @param V 值类型
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Cache<?,?> getMemCache(String name, Class<?> K, Class<?> V){
		// A name first created by getCache comes back here with its disk tier, so the tiers depend
		// on which method first used the name.
		Cache<?, ?> cache = cacheManager.getCache(name, K, V);
		if (cache == null) {
			cache = cacheManager.createCache(name,
					CacheConfigurationBuilder.newCacheConfigurationBuilder(K, V,
						ResourcePoolsBuilder.newResourcePoolsBuilder()
						.heap(10000, EntryUnit.ENTRIES)).build());
		} 
		return cache;
	}

}

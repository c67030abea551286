/*
 * Sizes, creates and stops fixed worker pools.
 */
package nc.cloudinspect.service.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具
 */
public class ThreadUtils {

	/**
	 * 最大并发线程数：CPU 核数的 2 倍
	 */
	public static int getMaxThreadNum() {
		return Runtime.getRuntime().availableProcessors() * 2;
	}

	/**
	 * 固定大小线程池（至少 1 个线程），线程名为 name-序号
	 */
	public static ExecutorService getFixedThreadPool(int size, String name) {
		// Each pool has its own counter, so threads are named name-1, name-2, and so on.
		AtomicInteger index = new AtomicInteger(1);
		return Executors.newFixedThreadPool(Math.max(1, size), r -> new Thread(r, name + "-" + index.getAndIncrement()));
	}

	/**
	 * 关闭线程池：未关闭的立即关闭并中断仍在执行的任务，null 忽略
	 */
	public static void shutdown(ExecutorService pool) {
		if (pool != null && !pool.isShutdown()) {
			// shutdownNow interrupts running tasks and drops queued ones without waiting. Tasks
			// that ignore interruption keep running.
			pool.shutdownNow();
		}
	}
}

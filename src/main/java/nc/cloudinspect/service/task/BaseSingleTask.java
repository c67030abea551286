/*
 * Base for per-server tasks submitted to an ExecutorService: call logs start and end at debug
 * level around the subclass's run and returns its result.
 */
package nc.cloudinspect.service.task;

import java.util.concurrent.Callable;

import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.vo.ReturnMsgVO;
import nc.cloudinspect.service.vo.ServerVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseSingleTask implements Callable<ReturnMsgVO>{

	protected Logger logger = LogManager.getLogger(getClass());
	
	/**
	 * Set by each subclass constructor; call reads it for both log lines.
	 */
	protected ServerVO server;
	
	@Override
	public ReturnMsgVO call() throws Exception {
		String taskName = getClass().getSimpleName();
		logger.debug("服务器【"+server.getServerclassify()+" "+server.getServercode()+" "+server.getServerip()+":"+server.getServiceport()+"】开始执行任务【"+taskName+"】，当前时间："+DateUtils.getDateString());
		// If run throws, no end line is logged and the exception reaches the caller through the
		// Future.
		ReturnMsgVO rmv = run();
		logger.debug("服务器【"+server.getServerclassify()+" "+server.getServercode()+" "+server.getServerip()+":"+server.getServiceport()+"】结束执行任务【"+taskName+"】，当前时间："+DateUtils.getDateString());
		return rmv;
	}
	
	public abstract ReturnMsgVO run() throws Exception;

}

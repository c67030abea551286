/*
 * Hands out file paths one at a time from a queue. getNextData is synchronized, so concurrent
 * callers each take a distinct path, and it returns null once the queue is empty.
 */
package nc.cloudinspect.service.vo;

import java.util.LinkedList;
import java.util.List;

public class MultiFilePathVO {
    private LinkedList<String> filePaths = new LinkedList<>();

    public MultiFilePathVO(List<String> filePathsList){
        filePaths.clear();
        // The elements are copied in, so later changes to the caller's list leave the queue
        // unchanged.
        filePaths.addAll(filePathsList);
    }

    public synchronized String getNextData(){
        if(filePaths!=null && filePaths.size()>0){
            return filePaths.poll();
        }
        return null;
    }

}

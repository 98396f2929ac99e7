// Stand-in for an outside library's interface: something that counts a total.
package org.apache.tika.pipes.pipesiterator;

public interface TotalCounter {
    /**
     * Tika's interface also declares getTotalCount; this stub has only startTotalCount.
     */
    void startTotalCount();
}

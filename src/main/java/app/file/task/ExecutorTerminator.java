package app.file.task;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorTerminator {

    /**
     * Shutdown executor service method
     *
     * @param executorService targetExecutorService
     */
    public static void shutdownExecutor(ExecutorService executorService) {
        // An executor that is already shut down or terminated is left alone, so repeated calls
        // return at once.
        if (!executorService.isShutdown() && !executorService.isTerminated()) {
            try {
                executorService.shutdown(); // shutdown executor
                // Tasks already queued get up to 30 seconds to finish. Counting the second wait,
                // the caller can block for about 60 seconds in all.
                if (executorService.awaitTermination(30, TimeUnit.SECONDS)) { // 30초동안 shutdown 정상적 처리 대기
                    return; // 정상 종료 되었다면 완료
                }

                executorService.shutdownNow(); // 'executor'에서 실행중인 모든 태스크 멈추기 시도
                if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) { // 재차 대기
                    Log.e("#BgD", "ExecutorService didn't terminate");
                }
            } catch (Exception e) {
                Log.w("#BgD", "Failed to terminate 'ExecutorService' : " + e.getMessage());
                // An interrupted wait also lands here, and any remaining tasks are then asked to
                // stop.
                executorService.shutdownNow(); // 종료되지 않았으면 'Drop' 처리
            }
        }
    }
}

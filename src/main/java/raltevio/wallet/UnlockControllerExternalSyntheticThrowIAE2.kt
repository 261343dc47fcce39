package raltevio.wallet

import android.content.res.TypedArray
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Releases resources the way their type expects. */
object UnlockControllerExternalSyntheticThrowIAE2 {
  /** Closes, shuts down, recycles or releases [resource]; any other type is rejected. */
  @JvmStatic
  public fun close(resource: Any?) {
    // Order matters: an AutoCloseable takes the first branch even if it is also a later type; null
    // falls through and throws.
    when {
      resource is AutoCloseable -> resource.close()
      // Smart cast selects the ExecutorService overload below, so this is not recursion.
      resource is ExecutorService -> close(resource)
      resource is TypedArray -> resource.recycle()
      resource is MediaMetadataRetriever -> resource.release()
      else -> throw IllegalArgumentException()
    }
  }

  /**
   * Shuts [executorService] down and waits until it has terminated; the common pool is left alone.
   * An interrupt while waiting forces `shutdownNow` and is restored afterwards.
   */
  @JvmStatic
  public fun close(executorService: ExecutorService) {
    when (true) {
      // The common pool is shared across the process and is never shut down here.
      (executorService === ForkJoinPool.commonPool()) -> true
      executorService.isTerminated -> true
      else -> {
        executorService.shutdown()
        var didInterrupt = false
        while (true) {
          try {
            // One-day waits repeat until termination, so this can block indefinitely.
            val terminated = executorService.awaitTermination(1, TimeUnit.DAYS)
            if (terminated) break
          } catch (e: InterruptedException) {
            // Only the first interrupt forces shutdownNow; later ones just keep waiting.
            if (didInterrupt) continue
            didInterrupt = true
            executorService.shutdownNow()
          }
        }

        // Restores the interrupt status that catching InterruptedException cleared.
        if (didInterrupt) Thread.currentThread().interrupt()
        true
      }
    }
  }
}

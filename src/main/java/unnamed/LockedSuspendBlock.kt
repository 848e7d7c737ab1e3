package unnamed

// Runs the block with the resource's lock held; the lock is released even if the block fails.
suspend fun LockScope.lockedResourceBlock(
    resource: LockedResource,
    block: suspend LockScope.() -> Unit
) {
    val handle = resource.handle
    // Taken outside the try so a failed lock never reaches unlock for a lock this call doesn't
    // hold.
    handle.lock()
    try {
        block()
    } finally {
        handle.unlock()
    }
}

// Runs the task through the worker's producer with the worker's lock held.
suspend fun lockedProducerTask(worker: WorkerContext, task: Task) {
    val handle = worker.lockHandle
    // Same ordering: lock before the try.
    handle.lock()
    try {
        val holder = ResultHolder()
        worker.producer.produce(TaskRunner(task, holder))
    } finally {
        handle.unlock()
    }
}

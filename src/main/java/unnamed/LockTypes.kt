/*
 * Plain types for running work under a coroutine Mutex: TaskRunner stores a Task's return value in
 * a ResultHolder, Producer invokes a runner, and WorkerContext pairs a Mutex with a Producer.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

// lockedResourceBlock 的块在它之上运行
class LockScope

// 带一把锁的资源
class LockedResource(val handle: Mutex)

// 一件要跑的任务，返回结果
fun interface Task {
    fun run(): Any?
}

// 放任务结果的地方
class ResultHolder {
    var result: Any? = null
}

// 跑任务，把结果放进 holder
class TaskRunner(private val task: Task, private val holder: ResultHolder) {
    fun run() {
        holder.result = task.run()
    }
}

// 执行 runner 的生产者
class Producer {
    fun produce(runner: TaskRunner) = runner.run()
}

// 工作者：一把锁和它的生产者
class WorkerContext(val lockHandle: Mutex, val producer: Producer = Producer())

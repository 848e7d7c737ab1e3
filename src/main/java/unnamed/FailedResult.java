package unnamed;

// 解析失败的结果，带着抛出的异常
public final class FailedResult {

  public final Throwable exception;

  public FailedResult(Throwable exception) {
    this.exception = exception;
  }
}

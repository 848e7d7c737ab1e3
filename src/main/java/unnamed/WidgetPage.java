package unnamed;

// 翻页顺序：Token、收进、任务
public enum WidgetPage { TOKEN, INTAKE, TASKS }

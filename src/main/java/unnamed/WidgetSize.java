package unnamed;

// S 小方块、M 横条、L 大方块、T 竖条
public enum WidgetSize { S, M, L, T }

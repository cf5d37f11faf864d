package shz.core.enums;

/**
 * 可由 {@link EnumHelp} 按名称查找的枚举所实现的接口
 */
public interface IEnum<K, V> { }

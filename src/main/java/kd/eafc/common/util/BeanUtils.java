/*
 * Creates an instance from a fully qualified class name through reflection, using the no-argument
 * constructor.
 */
package kd.eafc.common.util;

/**
 * 实例工具
 */
public class BeanUtils {

    /**
     * 按类名创建实例（无参构造）
     */
    public static Object getNewBean(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}

/*
 * Links data classes to entity identifiers through a class-level annotation that is kept at
 * runtime and read back by reflection.
 */
package kd.eafc.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 业务数据类与实体的对应
 */
public class ConvertFieldUtil {

    /**
     * 业务数据类对应的实体标识
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface DataEntity {
        String value();
    }

    /**
     * @return 业务数据类上 DataEntity 所标的实体标识，未标注时为 null
     */
    public static String getDataEntity(Class<?> clazz) {
        // The annotation is not marked @Inherited, so a subclass of an annotated class returns
        // null here.
        DataEntity dataEntity = clazz.getAnnotation(DataEntity.class);
        return dataEntity == null ? null : dataEntity.value();
    }
}

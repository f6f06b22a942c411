/*
 * Wraps only the record id shared by all archive data types; the id is fixed at construction.
 */
package kd.eafc.common.dto.archive;

/**
 * 会计档案关联数据：凭证、单据、发票、银行回单的公共部分
 */
public class ArcBaseDto {

    private final Long id;

    public ArcBaseDto(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

/*
 * Represents a bank receipt by its id alone and adds nothing to ArcBaseDto.
 */
package kd.eafc.common.dto.archive;

/**
 * 银行回单
 */
public class ArcBankDto extends ArcBaseDto {

    public ArcBankDto(Long id) {
        super(id);
    }
}

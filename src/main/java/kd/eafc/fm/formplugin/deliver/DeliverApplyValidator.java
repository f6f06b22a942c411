/*
 * Checks bills that list archive entries on save and submit, adding at most one error per bill.
 * Each bill must have entries, which DeliverApplyOpPlugin.collectArchiveIds turns into a map of
 * archive id to archive type. Each archive must then still exist with its expected status. On
 * submit only, three more checks run in a fixed order: management status, approval intent conflict
 * and borrowing. Each check stops at the first failing archive and its message ends the bill's
 * validation. Volumes extend the management status and borrowing checks to the files they contain,
 * and resolveArchiveNum turns ids into archive numbers for the messages.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;

public class DeliverApplyValidator extends AbstractValidator {

	@Override
	public void validate() {
		String optKey = getOperateKey();
		// Any other operation passes with no checks at all.
		if (! ("save".equals(optKey) || "submit".equals(optKey))) {
			return;
		}
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Each bill is validated on its own, so one failing bill does not keep the others from
		// being checked.
		for (ExtendedDataEntity entity : dataEntities){
			checkSave(entity);
		}
	}

	private void checkSave(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entryentity");

		// 校验必填项
		if(entries == null || entries.isEmpty()) {
			// A null or empty entry collection fails here and skips every later check for this
			// bill.
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("移交数据不能为空", "DeliverApplyValidator_0", "eafc-fm", new Object[0]));
			return;
		}

		// 收集所有档案ID及其档案类型
		Map<Long, String> archiveTypeMap = collectArchiveIds(dataEntity);
		// This status check runs for both save and submit, before the submit-only checks.
		if(checkIsArchived(archiveTypeMap)){
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("文件或案卷状态发生变化，请重新选择数据", "DeliverApplyValidator_4", "eafc-fm", new Object[0]));
			return;
		}
		// 提交时校验①②③（校验顺序决定优先级）
		if ("submit".equals(getOperateKey())) {
			// ① 管理状态校验
			String[] changed = checkArchiveMgmtStatus(archiveTypeMap);
			// A null result means no archive failed; otherwise the array holds [archive number,
			// status name] for the message.
			if (changed != null) {
				this.addErrorMessage(extendedDataEntity, String.format(
						ResManager.loadKDString("档案%s数据处于【%s】状态，不可执行当前操作！", "DeliverApplyValidator_2", "eafc-fm", new Object[0]),
						changed[0], changed[1]));
				return;
			}

			// ② 审批冲突校验（意向）
			Long billId = dataEntity.getLong("id");
			IntentServiceHelper.ConflictInfo conflict = checkIntentConflictForDeliver(billId, archiveTypeMap);
			// The result is never null: checkIntentConflictForDeliver returns a non-conflict
			// ConflictInfo when nothing conflicts.
			if (conflict.isConflict()) {
				this.addErrorMessage(extendedDataEntity, String.format(
						ResManager.loadKDString("档案%s存在审批中的%s单（%s），无法重复提交移交单", "DeliverApplyValidator_1", "eafc-fm", new Object[0]),
						conflict.getArchiveNum(), conflict.getBillTypeName(), conflict.getBillNo()));
				return;
			}

			// ③ 借阅状态校验
			Long borrowingArchiveId = checkBorrowStatusForDeliver(archiveTypeMap);
			if (borrowingArchiveId != null) {
				this.addErrorMessage(extendedDataEntity, String.format(
						ResManager.loadKDString("档案%s处于借阅中，不允许提交移交申请单", "DeliverApplyValidator_3", "eafc-fm", new Object[0]),
						resolveArchiveNum(borrowingArchiveId, archiveTypeMap.get(borrowingArchiveId))));
				return;
			}
		}
	}

	/**
	 * 判断文件或案卷状态是否已发生变化，任一档案不存在或状态不符时返回true
	 * @param archiveTypeMap 档案ID与档案类型的映射
	 */
	private boolean checkIsArchived(Map<Long, String> archiveTypeMap){

		for(Map.Entry<Long, String> entry: archiveTypeMap.entrySet()){
			Long archiveId = entry.getKey();
			String archiveType = entry.getValue();
			// Null or zero ids are skipped and can never fail this check.
			if(archiveId == null || archiveId == 0L){
				continue;
			}
			// Any type other than the volume value is loaded as a base bill, or as an invoice, which
			// collectArchiveIds takes from eafc_invoice for FP.
			boolean isVolume = EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType);
			if(isVolume){
				DynamicObject volume = BusinessDataServiceHelper.loadSingle(archiveId, "eafc_volume");
				// A volume fails if it is missing or its eafc_volume_stauts differs from
				// VolumeStauts.VAR_8.
				if(volume == null || !EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volume.getString("eafc_volume_stauts"))){
					return true;
				}
			}else{
				DynamicObject bill = BusinessDataServiceHelper.loadSingle(archiveId, "eafc_base_bill");
				if(bill == null){
					bill = BusinessDataServiceHelper.loadSingle(archiveId, "eafc_invoice");
				}
				// A record found in neither entity, or whose eafc_data_stauts differs from
				// DataStauts.VAR_5, fails at once and ends the loop.
				if(bill == null || !EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(bill.getString("eafc_data_stauts"))){
					return true;
				}
			}
		}
		return false;
	}

	protected Map<Long, String> collectArchiveIds(DynamicObject dataEntity){
		// The static collection logic is shared with DeliverApplyOpPlugin, and being protected
		// lets a subclass supply a different map.
		return DeliverApplyOpPlugin.collectArchiveIds(dataEntity);
	}
	/**
	 * ① 管理状态校验：检查所有档案的管理状态，非"已归档"停止提交。
	 * 返回第一个异常档案的[档案号, 状态名称]，无异常返回 null。
	 */
	private String[] checkArchiveMgmtStatus(Map<Long, String> archiveTypeMap) {
		for (Map.Entry<Long, String> entry : archiveTypeMap.entrySet()) {
			Long archiveId = entry.getKey();
			String archiveType = entry.getValue();
			// 查询当前档案是否有非"已归档"的管理状态记录
			String mgmtStatusValue = ArchiveMgmtStatusServiceHelper.getMgmtStatus(archiveId, archiveType);
			// The volume's own status is checked before its files, so a status on the volume
			// itself is the one reported.
			if (mgmtStatusValue != null) {
				return new String[]{resolveArchiveNum(archiveId, archiveType), resolveMgmtStatusName(mgmtStatusValue)};
			}
			// 案卷管理状态联动：检查案卷内文件是否有管理状态异常
			if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
				List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(archiveId);
				// A null file list is treated as an empty volume.
				if (fileIds != null) {
					for (Long fileId : fileIds) {
						String fileStatus = ArchiveMgmtStatusServiceHelper.getMgmtStatus(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
						if (fileStatus != null) {
							// When a file fails, the message pairs the volume's archive number
							// with the file's status name.
							return new String[]{resolveArchiveNum(archiveId, archiveType), resolveMgmtStatusName(fileStatus)};
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 将管理状态编码转换为名称
	 * @param mgmtStatusValue 状态编码
	 * @return 管理状态名称，无对应枚举时返回原编码
	 */
	private String resolveMgmtStatusName(String mgmtStatusValue) {
		if (mgmtStatusValue == null) {
			// 状态为空说明已归档
			return ResManager.loadKDString("已归档", "DeliverApplyValidator_5", "eafc-fm", new Object[0]);
		}
		EafcArchiveMgmtStatusConstant.MgmtStatus status = EafcArchiveMgmtStatusConstant.MgmtStatus.getEnumByValue(mgmtStatusValue);
		// A code with no matching MgmtStatus is shown as the raw code instead of a name.
		return status != null ? status.getName() : mgmtStatusValue;
	}

	/**
	 * ② 审批冲突校验：调用 IntentServiceHelper 检查审批冲突（意向维度）。
	 * 返回第一个有冲突的档案冲突信息，无冲突返回 isConflict=false。
	 */
	private IntentServiceHelper.ConflictInfo checkIntentConflictForDeliver(Long billId, Map<Long, String> archiveTypeMap) {
		for (Map.Entry<Long, String> entry : archiveTypeMap.entrySet()) {
			Long archiveId = entry.getKey();
			String archiveType = entry.getValue();
			IntentServiceHelper.ConflictInfo conflict;
			// Volumes go through a helper that covers the volume together with its files; other
			// types are checked singly with their type. Both pass OpType.MGMT and this bill's id.
			if(EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
				conflict = IntentServiceHelper.checkIntentConflictForVolumeAndFiles(archiveId, EafcArchiveIntentConstant.OpType.MGMT.getValue(), billId);
			}else{
				conflict = IntentServiceHelper.checkIntentConflict(archiveId, archiveType, EafcArchiveIntentConstant.OpType.MGMT.getValue(), billId);
			}
			if (conflict.isConflict()) {
				// The archive number is written onto the returned ConflictInfo, so for a volume
				// the volume's number is shown.
				conflict.setArchiveNum(resolveArchiveNum(archiveId, archiveType));
				return conflict;
			}
		}
		// This is the non-conflict result the caller relies on to call isConflict safely.
		return new IntentServiceHelper.ConflictInfo(false, null, null);
	}

	/**
	 * ③ 借阅状态校验（提交时）：检查所有档案是否处于借阅中（borrow_count > 0）。
	 * 返回第一个借阅中的档案ID，无则返回 null。
	 */
	private Long checkBorrowStatusForDeliver(Map<Long, String> archiveTypeMap) {
		for (Map.Entry<Long, String> entry : archiveTypeMap.entrySet()) {
			Long archiveId = entry.getKey();
			String archiveType = entry.getValue();
			if(archiveId == null || archiveId == 0L){
				continue;
			}
			// 档案自身处于借阅中
			if (isArchiveBorrowing(archiveId, archiveType)) {
				return archiveId;
			}
			// 案卷内文件借阅状态联动
			if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
				List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(archiveId);
				if (fileIds != null) {
					for (Long fileId : fileIds) {
						// The first borrowed file makes the volume's id the result, not the file's
						// id.
						if (isArchiveBorrowing(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue())) {
							return archiveId;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 查询档案是否处于借阅中（eafc_archive_mgmt_status.eafc_borrow_count > 0）
	 */
	private boolean isArchiveBorrowing(Long archiveId, String archiveType) {
		QFilter filter = new QFilter("eafc_archiveid", "=", archiveId);
		// Rows are matched on both id and type, since the same id under another type is a
		// different record.
		filter.and("eafc_archive_type", "=", archiveType);
		DynamicObjectCollection statuses = QueryServiceHelper.query(
				"eafc_archive_mgmt_status",
				"eafc_borrow_count",
				new QFilter[]{filter},null
		);
		// No status row means the archive is treated as not borrowed.
		if (statuses == null || statuses.isEmpty()) return false;
		// Only the first row is read; for example a count of 0 gives false and a count of 2 gives
		// true.
		return statuses.get(0).getInt("eafc_borrow_count") > 0;
	}

	/**
	 * 档案ID→档案号（用于错误提示）
	 */
	private String resolveArchiveNum(Long archiveId, String archiveType) {
		if (archiveId == null) return "";
		try {
			// Every non-volume type is looked up in eafc_base_bill.
			String entityName = EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)
					? "eafc_volume" : "eafc_base_bill";
			// Only the eafc_archivenum field is loaded.
			DynamicObject archive = BusinessDataServiceHelper.loadSingle(archiveId, entityName, "eafc_archivenum");
			if (archive != null) {
				String num = archive.getString("eafc_archivenum");
				if (num != null && !num.isEmpty()) return num;
			}
		} catch (Exception e) {
			// ignore
		}
		// With no record, a blank number or any exception during lookup, the id itself is shown,
		// e.g. 1001 gives "1001".
		return String.valueOf(archiveId);
	}
}

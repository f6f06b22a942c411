/*
 * Replaces the print engine's own data loading for the main data source with a single row built
 * from cached volume catalogue data. beforeLoadData cancels the standard load, keeps the main data
 * source and hands back an empty placeholder row set. loadCustomData then takes the first volume
 * id from that source's filter, reads a VolumeCatalogueEntity from the application cache and fills
 * the printed text fields. beforeLoadData therefore has to run first, because it sets the field
 * loadCustomData reads.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintSeniorPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.eafc.fm.model.VolumeCatalogueEntity;

public class DeliverPrintDataSourcePlugin extends AbstractPrintSeniorPlugin {
	/**
	 * This stays null until a MainDataSource passes through beforeLoadData.
	 */
	private MainDataSource mainDataSource;

	/**
	 * The cache region is named per volume, e.g. id 42 gives "eafc_deliver_apply_prtpl_42", and
	 * the entry inside it is keyed by "42".
	 */
	private static final String CACHE_EAFC_DELIVER_APPLY_PRTPL = "eafc_deliver_apply_prtpl_%s";

	@Override
	public void beforeInitDataVisitor(DataVisitorEvent event) {
		// 每次最大查询数1000，超过的分多次查询
		event.setMaxQuerySize(1000);
	}

	/**
	 * 重写beforeLoadData方法，不查询数据
	 * */
	@Override
	public void beforeLoadData(BeforeLoadDataEvent evt) {
		PrtDataSource dataSource = evt.getDataSource();
		// Other data sources keep the engine's default loading.
		if (!(dataSource instanceof MainDataSource)) {
			return;
		}
		// 不走父类取数
		evt.setCancleLoadData(true);

		mainDataSource = (MainDataSource) dataSource;
		List<DataRowSet> returnDataSet = new ArrayList<>(1);
		// The one empty row stands in for the cancelled query result.
		returnDataSet.add(new DataRowSet());
		evt.setDataRowSets(returnDataSet);
	}

	/**
	 * 重写取数，直接返回一行数据
	 * */
	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		DataRowSet dataRowSet = new DataRowSet();
		QFilter qFilter = mainDataSource.getQFilter();
		Object filterValue = qFilter.getValue();
		List<Long> volumeIds = null;
		// Only a List filter value is used; any other value leaves volumeIds null and no row is
		// added.
		if (filterValue instanceof List) {
			volumeIds = (List<Long>) filterValue;
		}
		if (volumeIds == null) {
			return;
		}
		// 取出本地缓存的案卷编目数据
		Long volumeId = volumeIds.get(0);
		// Only the first id in the filter is printed, so each print yields one row.
		IAppCache appCache = AppCache.get(String.format(CACHE_EAFC_DELIVER_APPLY_PRTPL, volumeId));
		VolumeCatalogueEntity volume = appCache.get(String.valueOf(volumeId), VolumeCatalogueEntity.class);

		// 设置需要显示的值
		dataRowSet.put("acrOrgName", new TextField(volume.getAcrOrgName() == null ? "" : String.valueOf(volume.getAcrOrgName())));
		dataRowSet.put("recordDetailTime", new TextField(volume.getRecordDetailTime()));
		dataRowSet.put("archiveTypeNumber", new TextField(volume.getArchiveTypeNumber()));
		// Fixed at "1" because the row describes a single volume.
		dataRowSet.put("volAmount", new TextField("1"));
		// A null file count or size prints as an empty string instead of "null".
		dataRowSet.put("fileAmount", new TextField(volume.getFileAmount() == null ? "" : String.valueOf(volume.getFileAmount())));
		dataRowSet.put("fileSize", new TextField(volume.getCurrentFileSize() == null ? "" : volume.getCurrentFileSize()));
		dataRowSet.put("userDeptName", new TextField(volume.getUserDeptName()));
		evt.getCustomDataRows().add(dataRowSet);
	}

}

/*
 * Rewrites list query filters so that conditions on three header-level properties apply to fields
 * of the entry entity eafc_entryentity instead. Other filters pass through unchanged. setFilter
 * sends each non-null filter through tryMapFilter, which asks getEntryField for a replacement
 * field. When one is found, buildMappedFilter rebuilds the filter on that field and maps its
 * nested filters recursively.
 */
package kd.eafc.fm.formplugin.appraise;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class AppraiseDisposalListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilterList = e.getQFilters();
        if (qFilterList == null || qFilterList.isEmpty()) {
            return;
        }
        List<QFilter> result = qFilterList.stream().filter(Objects::nonNull)
                .map(this::tryMapFilter)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The event's own list object is refilled in place rather than swapped for the new one,
        // and null entries from either stage are dropped.
        qFilterList.clear();
        qFilterList.addAll(result);
    }

    /**
     * A filter whose property has no mapping is returned as it is, nested filters included, so its
     * nests are not rewritten.
     */
    private QFilter tryMapFilter(QFilter filter) {
        String entryField = getEntryField(filter.getProperty());
        if (entryField == null) {
            return filter;
        }
        return buildMappedFilter(filter, entryField);
    }

    /**
     * Every nested filter is mapped by its own property and joined to the new filter with its own
     * AND or OR.
     */
    private QFilter buildMappedFilter(QFilter filter, String entryField) {
        // The comparison and value are kept; for example disposalresult = 1 becomes
        // eafc_entryentity.datadisposalresult = 1.
        QFilter newFilter = new QFilter(entryField, filter.getCP(), filter.getValue());
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests == null || nests.isEmpty()) {
            return newFilter;
        }
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = tryMapFilter(nest.getFilter());
            // Any op other than OR, compared case-insensitively, is joined with AND.
            newFilter = "OR".equalsIgnoreCase(nest.getOp()) ? newFilter.or(nestFilter) : newFilter.and(nestFilter);
        }
        return newFilter;
    }

    private String getEntryField(String propertyName) {
        if (propertyName == null) {
            return null;
        }
        switch (propertyName) {
            case "disposalresult":
                return "eafc_entryentity.datadisposalresult";
            case "appraiseresult":
                return "eafc_entryentity.eafc_result";
            case "dataperiod":
                return "eafc_entryentity.eafc_period";
            default:
                return null;
        }
    }
}

// The platform stand-in's host side: does what the platform does around a plug-in (see README).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class Host {

    private static final Map<String, TaskInfo> TASKS = new HashMap<>();

    /** Signs a user in: the request context of every later call carries this user and org. */
    public static RequestContext signIn(long userId, String userName, long orgId) {
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(userId));
        context.setUserName(userName);
        context.setOrgId(orgId);
        RequestContext.set(context);
        return context;
    }

    /**
     * Fires the workflow plug-in class for a bill as the workflow engine does when a task ends with the
     * audit result ("approve", "reject", "terminate", ...).
     */
    public static void fireWorkflow(String pluginClass, Object billId, String auditType) {
        Map<WFTaskResultEnum, Object> result = new HashMap<>();
        result.put(WFTaskResultEnum.auditType, auditType);
        IWorkflowPlugin plugin = (IWorkflowPlugin) TypesContainer.getOrRegisterSingletonInstance(pluginClass);
        plugin.notify(new AgentExecution() {
            @Override
            public String getBusinessKey() {
                return billId == null ? null : String.valueOf(billId);
            }

            @Override
            public Object getCurrentTaskResult(WFTaskResultEnum key) {
                return result.get(key);
            }
        });
    }

    /**
     * Runs the jobs dispatched since the last call, in order, as the scheduler does once the dispatching operation
     * has ended: each job's task class gets the request context and the job's params. Returns the jobs run.
     */
    public static List<JobInfo> runJobs() {
        // The jobs run at once, one after another in the calling thread, unlike the platform
        // scheduler, which runs dispatched jobs in the background apart from the operation that
        // dispatched them.
        List<JobInfo> jobs = ScheduleServiceHelper.takePending();
        for (JobInfo job : jobs) {
            ((AbstractTask) Metadata.newInstance(job.getTaskClassname())).execute(RequestContext.get(), job.getParams());
        }
        return jobs;
    }

    /** Sets the state of a job's task that the scheduler reports (ScheduleServiceHelper.queryTask). */
    public static void setTask(String taskId, TaskInfo info) {
        TASKS.put(taskId, info);
    }

    public static TaskInfo task(String taskId) {
        return TASKS.get(taskId);
    }

    /** One tick of a started progress bar of a view; returns the progress it then shows. */
    public static int tick(View view, String progressBarKey) {
        ProgressBar bar = view.getControl(progressBarKey);
        bar.tick();
        return bar.getProgress();
    }

    /** Opens a new bill or form: its defaults, then afterCreateNewData and the bind events. */
    public static View openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /**
     * Opens a form as the parameter says: a saved bill (pk id), a list, or a new form; with a parent, a form the
     * parent asked to show, whose closing fires the parent's closedCallBack.
     */
    public static View open(FormShowParameter parameter, View parent) {
        boolean list = parameter instanceof ListShowParameter;
        String billFormId = list ? ((ListShowParameter) parameter).getBillFormId() : null;
        Meta meta = Meta.of(billFormId != null ? billFormId : parameter.getFormId());
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(meta.entity);
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pkId != null) {
            data = BusinessDataServiceHelper.loadSingle(pkId, meta.entity);
        } else {
            meta.defaults.forEach(data::set);
            data.set("creator", currentUser());
            data.set("createtime", new Date());
        }
        View view = new View(meta, parameter, data, parent, list);
        EventObject e = new EventObject(view);
        view.plugins.forEach(p -> p.registerListener(e));
        if (pkId == null) {
            view.plugins.forEach(p -> p.afterCreateNewData(e));
        }
        view.plugins.forEach(p -> p.beforeBindData(e));
        view.plugins.forEach(p -> p.afterBindData(e));
        return view;
    }

    /** The signed-in user's record, which the platform stamps into a new bill's creator and an audited bill's auditor. */
    private static DynamicObject currentUser() {
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
    }

    /** Opens a list with custom parameters. */
    public static View openList(String formId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        customParams.forEach(parameter::setCustomParam);
        return open(parameter, null);
    }

    /** Sets a field, as the user does: propertyChanged fires when the value changes. */
    public static void setValue(View view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** Clicks a button. */
    public static void click(View view, String key) {
        Control control = view.getControl(key);
        EventObject e = new EventObject(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(e);
        }
    }

    /** Selects rows of an entry grid. */
    public static void selectEntryRows(View view, String entryKey, int... rows) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(rows);
        if (rows.length > 0) {
            view.model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /** Clicks a row of an entry grid: it becomes the current row. */
    public static void rowClick(View view, String entryKey, int row) {
        EntryGrid grid = view.getControl(entryKey);
        view.model.setEntryCurrentRowIndex(entryKey, row);
        for (RowClickEventListener listener : grid.getRowClickListeners()) {
            listener.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    /** Clicks a cell of an entry grid. */
    public static void cellClick(View view, String entryKey, String fieldKey, int row) {
        EntryGrid grid = view.getControl(entryKey);
        for (CellClickListener listener : grid.getCellClickListeners()) {
            listener.cellClick(new CellClickEvent(grid, fieldKey, row));
        }
    }

    /** Opens the picker of a basedata field: the filters the plug-ins add, or null when one cancels. */
    public static List<QFilter> openF7(View view, String fieldKey) {
        BasedataEdit edit = view.getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, () -> fieldKey, -1);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(e);
        }
        return e.isCancel() ? null : e.getCustomQFilters();
    }

    /** Answers the last confirm the view showed. */
    public static void answerConfirm(View view, MessageBoxResult result) {
        ConfirmCallBackListener listener = view.confirms.get(view.confirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
    }

    /** Selects rows of a list by primary key. */
    public static void selectListRows(View view, Object... pks) {
        view.selectedRows.clear();
        for (Object pk : pks) {
            view.selectedRows.add(new ListSelectedRow(pk));
        }
    }

    /** A look-up list hands its selected rows back and closes. */
    public static void returnSelection(View list) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(list.selectedRows);
        list.returnDataToParent(rows);
        list.close();
    }

    /**
     * The rows a list shows: the list's filters and the user's, after the plug-ins' setFilter, each
     * column formatted by packageData. Each row maps the column to its value, with "id" first.
     */
    public static List<Map<String, Object>> listRows(View list, List<QFilter> userFilters, String... columns) {
        List<QFilter> filters = new ArrayList<>(userFilters);
        if (list.parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) list.parameter).getListFilterParameter().getQFilters());
        }
        SetFilterEvent filterEvent = new SetFilterEvent(list, filters);
        list.plugins.forEach(p -> ((AbstractListPlugin) p).setFilter(filterEvent));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : ORM.create().load(list.meta.entity, filterEvent.getQFilters().toArray(new QFilter[0]), null)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", record.getPkValue());
            for (String column : columns) {
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(column), record, record.get(column));
                list.plugins.forEach(p -> ((AbstractListPlugin) p).packageData(e));
                row.put(column, e.getFormatValue());
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Clicks an operation of a form or list: beforeDoOperation, the operation (on the form's record, or on
     * the selected records of a list) when no plug-in cancelled, then afterDoOperation. Null when cancelled.
     */
    public static OperationResult invoke(View view, String opKey) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.addAll(view.selectedRows);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(opKey, selected));
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        DynamicObject[] data;
        if (view.list) {
            data = BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType(view.meta.entity));
        } else {
            data = new DynamicObject[]{view.model.getDataEntity()};
        }
        OperationResult result = runOperation(view.meta, opKey, data, view);
        if (!view.list && result.isSuccess() && view.model.getDataEntity().getPkValue() != null
                && STORE_WRITING.contains(view.meta.opType(opKey))) {
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.model.getDataEntity().getPkValue(), view.meta.entity);
            if (saved != null) {
                view.model.setDataEntity(saved);
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(before.getSource(), opKey, result);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The operation types that write the store, or refresh, after which the form shows the stored record. */
    private static final Set<String> STORE_WRITING = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "refresh");

    /** Runs an operation of a form on records, as the operation service does. */
    public static OperationResult runOperation(String formId, String opKey, DynamicObject... data) {
        return runOperation(Meta.of(formId), opKey, data, null);
    }

    private static OperationResult runOperation(Meta meta, String opKey, DynamicObject[] data, View view) {
        OperationResult result = new OperationResult();
        String type = meta.opType(opKey);
        if (type == null) {
            return result;
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String pluginClass : meta.list("opplugins")) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Metadata.newInstance(pluginClass);
            plugin.initialize(EntityMetadataCache.getDataEntityType(meta.entity), result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i], i);
        }
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(opKey, extended);
            validator.validate();
            result.getAllErrorOrValidateInfo().addAll(validator.getErrors());
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        // If the transaction steps or the platform action throw, the in-memory store goes back to
        // this snapshot, as the platform rolls back its transaction.
        // afterExecuteOperationTransaction runs after that point, outside the rollback, as on the
        // platform, where it follows the commit.
        Map<String, Map<Long, DynamicObject>> snapshot = ORM.snapshot();
        try {
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data)));
            platformAction(meta, type, data, view);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data)));
        } catch (RuntimeException e) {
            ORM.restore(snapshot);
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(e.getMessage());
            return result;
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data)));
        for (DynamicObject obj : data) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    private static void platformAction(Meta meta, String type, DynamicObject[] data, View view) {
        Map<String, String> status = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A");
        switch (type) {
            case "save":
                SaveServiceHelper.save(data);
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // the bill's status field and its values, as the metadata names them (billstatus A/B/C by default)
                String statusField = meta.props.getProperty("billstatus", "billstatus");
                String statusValue = meta.props.getProperty("billstatus." + status.get(type), status.get(type));
                for (DynamicObject obj : data) {
                    obj.set(statusField, statusValue);
                    if ("audit".equals(type)) {
                        obj.set(meta.props.getProperty("auditor", "auditor"), currentUser());
                        obj.set("auditdate", new Date());
                    }
                }
                SaveServiceHelper.save(data);
                break;
            case "delete":
                DeleteServiceHelper.delete(meta.entity, Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
                break;
            case "deleteentry":
                for (Map.Entry<String, Object> control : view.controls.entrySet()) {
                    if (control.getValue() instanceof EntryGrid) {
                        int[] rows = ((EntryGrid) control.getValue()).getSelectRows();
                        Arrays.sort(rows);
                        for (int i = rows.length - 1; i >= 0; i--) {
                            view.model.deleteEntryRow(control.getKey(), rows[i]);
                        }
                        ((EntryGrid) control.getValue()).selectRows(new int[0]);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Runs a print template's plug-ins for a bill: the rows each custom data source loads. */
    public static Map<String, List<DataRowSet>> print(String templateNumber, Object pkId) {
        Meta meta = Meta.load("/print/" + templateNumber + ".properties");
        Map<String, List<DataRowSet>> rows = new LinkedHashMap<>();
        for (String dsName : meta.list("datasources")) {
            CustomDataLoadEvent e = new CustomDataLoadEvent(new CustomDataSource(dsName, pkId));
            for (String pluginClass : meta.list("plugins")) {
                ((AbstractPrintPlugin) Metadata.newInstance(pluginClass)).loadCustomData(e);
            }
            rows.put(dsName, e.getCustomDataRows());
        }
        return rows;
    }

    /** Clicks an item of a list's toolbar. */
    public static void clickItem(View list, String itemKey) {
        ItemClickEvent e = new ItemClickEvent(list, itemKey);
        list.plugins.forEach(p -> ((AbstractListPlugin) p).itemClick(e));
    }

    /**
     * Clicks a hyperlink column of a list row: the row gets the focus and billListHyperLinkClick fires; unless a
     * plug-in cancels, the list opens the row's record.
     */
    public static void clickListLink(View list, String fieldName, Object pk) {
        selectListRows(list, pk);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(list, fieldName);
        list.plugins.forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(list.parameter.getFormId());
            parameter.setPkId(pk);
            list.showForm(parameter);
        }
    }

    /** A form's metadata. */
    static final class Meta {

        final Properties props;
        final String entity;
        final Map<String, Object> defaults = new LinkedHashMap<>();
        final Map<String, String> fieldEntries = new HashMap<>();
        final Set<String> textFields = new HashSet<>();
        /** Basedata fields and the entity each picks from (basedata.<field>=<entity>). */
        final Map<String, String> basedata = new HashMap<>();
        /** The multi-select ones among them (mulbasedata.<field>=<entity>): rows of fbasedataid. */
        final Set<String> multiBasedata = new HashSet<>();

        private Meta(Properties props, String formId) {
            this.props = props;
            this.entity = props.getProperty("entity", formId);
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("default.")) {
                    defaults.put(key.substring(8), props.getProperty(key));
                } else if (key.startsWith("entry.")) {
                    list(key).forEach(field -> fieldEntries.put(field, key.substring(6)));
                } else if (key.startsWith("basedata.")) {
                    basedata.put(key.substring(9), props.getProperty(key));
                } else if (key.startsWith("mulbasedata.")) {
                    basedata.put(key.substring(12), props.getProperty(key));
                    multiBasedata.add(key.substring(12));
                }
            }
            textFields.addAll(list("textfields"));
        }

        static Meta of(String formId) {
            Meta meta = load("/forms/" + formId + ".properties");
            return meta.entity == null ? new Meta(meta.props, formId) : meta;
        }

        static Meta load(String path) {
            return new Meta(Metadata.load(path, "metadata"), path.replaceAll(".*/|\\.properties$", ""));
        }

        List<String> list(String key) {
            return Metadata.list(props, key);
        }

        String opType(String opKey) {
            return props.getProperty("op." + opKey);
        }
    }

    /** A shown form or list, and what it was asked to show. */
    public static final class View implements IListView {

        final Meta meta;
        final FormShowParameter parameter;
        final AbstractFormDataModel model;
        final View parent;
        final boolean list;
        final List<AbstractFormPlugin> plugins = new ArrayList<>();
        final Map<String, Object> controls = new LinkedHashMap<>();
        final Map<String, String> pageCache = new HashMap<>();
        final List<ListSelectedRow> selectedRows = new ArrayList<>();
        final List<ConfirmCallBackListener> confirms = new ArrayList<>();
        /** Tips, messages and confirms shown, in order, each prefixed by its kind ("tip: ..."). */
        public final List<String> shown = new ArrayList<>();
        /** The forms this view asked to show. */
        public final List<FormShowParameter> shownForms = new ArrayList<>();
        public final Map<String, Boolean> visible = new HashMap<>();
        public Object returnedData;
        public boolean closed;
        /** The urls this view downloaded. */
        public final List<String> downloads = new ArrayList<>();
        public int updateViewCount;
        private final String pageId = String.valueOf(System.nanoTime());

        View(Meta meta, FormShowParameter parameter, DynamicObject data, View parent, boolean list) {
            this.meta = meta;
            this.parameter = parameter;
            this.parent = parent;
            this.list = list;
            this.model = new AbstractFormDataModel(data, meta.fieldEntries, meta.textFields);
            for (String pluginClass : meta.list(list ? "listplugins" : "plugins")) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Metadata.newInstance(pluginClass);
                plugin.setView(this);
                plugins.add(plugin);
            }
            model.setPropertyListener(this::propertyChanged);
            model.setBasedataFields(meta.basedata, meta.multiBasedata);
        }

        private void propertyChanged(PropertyChangedArgs e) {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.propertyChanged(e);
            }
        }

        /** The last form this view asked to show. */
        public FormShowParameter lastShownForm() {
            return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        public String getPageId() {
            return pageId;
        }

        @Override
        public IPageCache getPageCache() {
            return new IPageCache() {
                @Override
                public void put(String key, String value) {
                    pageCache.put(key, value);
                }

                @Override
                public String get(String key) {
                    return pageCache.get(key);
                }

                @Override
                public void remove(String key) {
                    pageCache.remove(key);
                }
            };
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return parameter;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getControl(String key) {
            Object control = controls.get(key);
            String className = meta.props.getProperty("control." + key);
            if (control == null && className != null) {
                Control created = (Control) Metadata.newInstance(className);
                created.setKey(key);
                created.setView(this);
                if (created instanceof BasedataEdit) {
                    ((BasedataEdit) created).setBaseEntityId(meta.basedata.get(key));
                }
                controls.put(key, created);
                control = created;
            }
            return (T) control;
        }

        /**
         * Enabling or disabling controls does nothing in this stub, unlike the platform view,
         * which changes whether those controls can be edited.
         */
        @Override
        public void setEnable(Boolean enable, String... keys) {
        }

        @Override
        public void setVisible(Boolean visibleValue, String... keys) {
            for (String key : keys) {
                visible.put(key, visibleValue);
            }
        }

        /**
         * Notifications and messages are only appended to shown here; the platform view displays
         * them to the user.
         */
        @Override
        public void showTipNotification(String message) {
            shown.add("tip: " + message);
        }

        @Override
        public void showErrorNotification(String message) {
            shown.add("error: " + message);
        }

        @Override
        public void showSuccessNotification(String message) {
            shown.add("success: " + message);
        }

        @Override
        public void showMessage(String message) {
            shown.add("message: " + message);
        }

        /**
         * The url is only recorded in downloads; on the platform the client starts downloading the
         * file.
         */
        @Override
        public void download(String url) {
            downloads.add(url);
        }

        /**
         * Does nothing in this stub, unlike the platform view, which pushes the given view's
         * pending actions to the client.
         */
        @Override
        public void sendFormAction(IFormView view) {
        }

        /**
         * No dialog appears: the text and listener are only recorded, and Host.answerConfirm plays
         * the user's answer to the last one, whereas the platform shows a message box and calls
         * back when the user answers.
         */
        @Override
        public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes,
                                ConfirmCallBackListener listener) {
            shown.add("confirm: " + message);
            confirms.add(listener);
        }

        /**
         * Only records the parameter in shownForms: no form opens and no plug-in of it runs,
         * unlike the platform, which shows the form; Host.open(parameter, this) opens it as a
         * child of this view.
         */
        @Override
        public void showForm(FormShowParameter formShowParameter) {
            shownForms.add(formShowParameter);
        }

        @Override
        public void returnDataToParent(Object data) {
            returnedData = data;
        }

        /**
         * Only counts the calls, unlike the platform view, which sends the model's current values
         * back to the client.
         */
        @Override
        public void updateView() {
            updateViewCount++;
        }

        /** Closes the view: beforeClosed, then the opener's closedCallBack with the returned data. */
        @Override
        public void close() {
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            plugins.forEach(p -> p.beforeClosed(e));
            closed = true;
            CloseCallBack callBack = parameter.getCloseCallBack();
            if (parent != null && callBack != null && callBack.getPlugin() instanceof BasedataEdit) {
                // a basedata field's picker: the chosen records go into the field
                if (returnedData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnedData).isEmpty()) {
                    Object[] pks = ((ListSelectedRowCollection) returnedData).getPrimaryKeyValues();
                    String key = callBack.getActionId();
                    parent.model.setValue(key, parent.meta.multiBasedata.contains(key) ? pks : pks[0]);
                }
            } else if (parent != null && callBack != null) {
                ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(parent, callBack.getActionId(), returnedData);
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(closedEvent);
            }
        }

        @Override
        public OperationResult invokeOperation(String operateKey) {
            return invoke(this, operateKey);
        }

        @Override
        public ListSelectedRowCollection getSelectedRows() {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.addAll(selectedRows);
            return rows;
        }
    }
}

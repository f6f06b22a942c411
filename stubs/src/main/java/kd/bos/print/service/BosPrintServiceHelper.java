// Stand-in for the platform class kd.bos.print.service.BosPrintServiceHelper.
package kd.bos.print.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.AbstractPrintSeniorPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Metadata;

public class BosPrintServiceHelper {

    /** The template id is its number; null when no such template exists. */
    public static String getTplIdByNum(String number) {
        return BosPrintServiceHelper.class.getResource(path(number)) == null ? null : number;
    }

    /**
     * Writes each task as plain text, with data-source headers and key: value lines, into a file
     * named by template id and export type; the platform instead renders the template in that
     * format.
     */
    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach();
        try {
            Path dir = Files.createTempDirectory("print");
            for (PrintTask task : work.getTaskList()) {
                String fileName = task.getTplId() + "." + work.getExpType();
                Path file = dir.resolve(fileName);
                Files.write(file, print(task).getBytes(StandardCharsets.UTF_8));
                attach.getAttachDetail().add(new PrtAttach.AttachDetail(fileName, file.toString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return attach;
    }

    public static InputStream getFileInputStream(String filePath) {
        try {
            return Files.newInputStream(Paths.get(filePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String print(PrintTask task) throws IOException {
        Properties tpl = Metadata.load(path(task.getTplId()), "print template");
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        for (String pluginClass : Metadata.list(tpl, "plugins")) {
            plugins.add((AbstractPrintPlugin) Metadata.newInstance(pluginClass));
        }
        // bill primary keys are longs
        List<Object> pks = new ArrayList<>();
        for (Object pk : task.getPkIds()) {
            pks.add(pk instanceof String && ((String) pk).matches("-?\\d+") ? Long.valueOf((String) pk) : pk);
        }
        String entity = tpl.getProperty("entity");
        MainDataSource main = new MainDataSource(entity == null ? "main" : entity, new QFilter("id", "in", pks));
        DataVisitorEvent visitorEvent = new DataVisitorEvent();
        BeforeLoadDataEvent loadEvent = new BeforeLoadDataEvent(main);
        for (AbstractPrintPlugin plugin : plugins) {
            if (plugin instanceof AbstractPrintSeniorPlugin) {
                ((AbstractPrintSeniorPlugin) plugin).beforeInitDataVisitor(visitorEvent);
                ((AbstractPrintSeniorPlugin) plugin).beforeLoadData(loadEvent);
            }
        }
        StringBuilder out = new StringBuilder();
        List<DataRowSet> mainRows = new ArrayList<>();
        if (loadEvent.isCancleLoadData()) {
            if (loadEvent.getDataRowSets() != null) {
                mainRows.addAll(loadEvent.getDataRowSets());
            }
        } else if (entity != null) {
            // Every value becomes a TextField through String.valueOf, so typed fields all print as
            // text here.
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{main.getQFilter()})) {
                DataRowSet row = new DataRowSet();
                for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
                    row.put(value.getKey(), new TextField(String.valueOf(value.getValue())));
                }
                mainRows.add(row);
            }
        }
        write(out, main.getDsName(), mainRows);
        for (String dsName : Metadata.list(tpl, "datasources")) {
            CustomDataLoadEvent e = new CustomDataLoadEvent(new CustomDataSource(dsName, pks.isEmpty() ? null : pks.get(0)));
            for (AbstractPrintPlugin plugin : plugins) {
                plugin.loadCustomData(e);
            }
            write(out, dsName, e.getCustomDataRows());
        }
        return out.toString();
    }

    private static void write(StringBuilder out, String dsName, List<DataRowSet> rows) {
        for (DataRowSet row : rows) {
            if (row.getFields().isEmpty()) {
                continue;
            }
            out.append('[').append(dsName).append("]\n");
            row.getFields().forEach((key, field) -> out.append(key).append(": ").append(field.getValue()).append('\n'));
        }
    }

    private static String path(String number) {
        return "/print/" + number + ".properties";
    }
}

/*
 * Static helpers shared by the tests. Builders create and save records through the platform's
 * service helpers, and signIn saves a user and signs him in through Host. Readers turn a view, an
 * operation result, intents, delivery tasks or a zip stream into plain values for assertions.
 */
package kd.eafc.fm;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;

/** Making, saving and reloading the records the tests' fixtures save first, and reading what a run left. */
public class Records {

    /**
     * Month is 1-based here and shifted for GregorianCalendar, which counts months from 0;
     * date(2015, 3, 1) is 1 March 2015 at local midnight.
     */
    public static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    public static Date month(int year, int month) {
        return date(year, month, 1);
    }

    /**
     * Creates a new, unsaved object of the entity with one field set; callers add further fields
     * before calling save.
     */
    public static DynamicObject record(String entity, String key, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(key, value);
        return obj;
    }

    /**
     * Saves the single object and returns the same instance, so the call can wrap record directly.
     */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Saves 张三 in the department with the given permission items, and signs him in. */
    public static DynamicObject signIn(DynamicObject dept, String permitems) {
        // The user gets one entry row pointing at the department and is saved before Host.signIn,
        // which is passed his id and the department's id.
        DynamicObject user = record("bos_user", "name", "张三");
        user.set("permitems", permitems);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        save(user);
        Host.signIn(user.getLong("id"), "张三", dept.getLong("id"));
        return user;
    }

    public static DynamicObject reload(DynamicObject obj) {
        // Loads a fresh copy by primary key and entity name, so tests see what was stored rather
        // than the in-memory object.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** The first error of an operation that failed. */
    public static String error(OperationResult result) {
        // Fails the test if the operation succeeded; a failure that carries no messages throws on
        // get(0).
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().get(0);
    }

    /** The last tip, message or confirm a view showed. */
    public static String last(View view) {
        // An empty shown list makes the index -1, which throws.
        return view.shown.get(view.shown.size() - 1);
    }

    /** The phase of each intent of the bill, by archive id. */
    public static Map<Long, String> intents(View bill) {
        // Collectors.toMap throws on a repeated archive id, so a bill with two intents on one
        // archive fails here.
        return QueryServiceHelper.query("eafc_archive_intent", "eafc_archiveid,eafc_phase",
                new QFilter[]{new QFilter("eafc_billid", "=", bill.getModel().getValue("id"))}).stream()
                .collect(Collectors.toMap(i -> i.getLong("eafc_archiveid"), i -> i.getString("eafc_phase")));
    }

    /** Runs addfile on a bill and opens the category picker it shows, with the rows whose column is one of these selected. */
    public static View addfile(View bill, String column, String... values) {
        Host.invoke(bill, "addfile");
        // The picker opens with the bill as its parent. Rows are listed unfiltered with the named
        // column, and the selection is not returned to the bill.
        View picker = Host.open(bill.lastShownForm(), bill);
        Host.selectListRows(picker, Host.listRows(picker, List.of(), column).stream()
                .filter(r -> Arrays.asList(values).contains(r.get(column)))
                .map(r -> r.get("id")).toArray());
        return picker;
    }

    /** The delivery tasks of an application, in task-number order. */
    public static DynamicObject[] deliverTasks(String applyNo) {
        return BusinessDataServiceHelper.load("eafc_deliver_task", "id",
                new QFilter("eafc_apply_no", "=", applyNo).toArray(), "eafc_task_no");
    }

    /** The entries of a zip, each read as UTF-8 text. */
    public static Map<String, String> unzip(InputStream in) throws IOException {
        // LinkedHashMap keeps the zip's entry order; if an entry name appears twice, the last
        // content wins.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // readAllBytes stops at the end of the current entry, so each value holds only
                // that entry's bytes.
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}

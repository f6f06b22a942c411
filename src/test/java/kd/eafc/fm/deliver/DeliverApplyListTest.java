/*
 * Checks the delivery application list: which toolbar items each status tab hides, and the
 * four-property inspection started from the tab with eafc_status 3. The inspection test saves an
 * application and seeds an enabled scheme whose config enables one item. It also seeds three
 * inspection base items. It then reads back the stored result record and its report file.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;

class DeliverApplyListTest {

    @Test
    void buttonsByStatusTab() {
        // The visible map holds only the items the list hid for that tab; items left visible are
        // absent from it.
        assertEquals(Map.of("eafc_bar_audit", false, "eafc_bar_unsubmit", false, "eafc_bar_viewflowchart", false,
                "eafc_bar_inspect", false), Host.openList("eafc_deliver_apply", Map.of("eafc_status", "1")).visible);
        assertEquals(Map.of("eafc_bar_new", false, "eafc_bar_submit", false, "eafc_bar_delete", false,
                "eafc_bar_inspect", false), Host.openList("eafc_deliver_apply", Map.of("eafc_status", "2")).visible);
        assertEquals(Map.of("eafc_bar_new", false, "eafc_bar_submit", false, "eafc_bar_delete", false,
                "eafc_bar_audit", false, "eafc_bar_unsubmit", false),
                Host.openList("eafc_deliver_apply", Map.of("eafc_status", "3")).visible);
    }

    @Test
    void fourPropertyCheckRecordsTheEnabledItemsOfTheFirstSchemeAndItsReport() throws IOException {
        DeliverFixture f = new DeliverFixture();
        View bill = f.apply("1", "PZ");
        Host.invoke(bill, "save");
        f.arc.set("eafc_general_num", "QZ-01");
        DeliverFixture.save(f.arc);
        DynamicObject scheme = DeliverFixture.record("eafc_inspect_schema", "name", "默认方案");
        scheme.set("enable", "1");
        scheme.set("eafc_priority_level", 1);
        // The config enables js1_1 and disables js1_2 and does not mention item 2-7. The assertion
        // below shows only item 1-1 ends up in the result.
        scheme.set("eafc_real_config_tag", "{\"js1_1\":{\"eafc_enable\":true,\"eafc_level\":\"1\"},\"js1_2\":{\"eafc_enable\":false}}");
        DeliverFixture.save(scheme);
        DynamicObject authentic = item("1-1", "1");
        item("1-2", "1");
        item("2-7", "2");

        View list = Host.openList("eafc_deliver_apply", Map.of("eafc_status", "3"));
        Host.clickItem(list, "eafc_bar_inspect");
        // Without selected rows the inspection shows no message at all.
        assertEquals(List.of(), list.shown, "no rows selected, nothing inspected, no success");
        Host.selectListRows(list, bill.getModel().getValue("id"));
        Host.clickItem(list, "eafc_bar_inspect");
        assertTrue(list.shown.get(0).startsWith("success: 恭喜，四性检测通过！"));
        // Loads every result record and takes the first, so the test relies on this being the only
        // one.
        DynamicObject result = BusinessDataServiceHelper.load("eafc_four_inspect_result", "id", new QFilter[0])[0];
        assertEquals("检测通过", result.getString("eafc_result"));
        assertEquals("2", result.getString("fpy_status"));
        // The result links to the archive unit, whose eafc_general_num was set just before the
        // run.
        assertEquals("QZ-01", result.getString("fpy_general_org.eafc_general_num"));
        assertEquals(scheme.getPkValue(), result.get("eafc_inspect_schema"));
        assertEquals(List.of(authentic.getPkValue()), result.getDynamicObjectCollection("fpy_inspect_item_detail")
                .stream().map(r -> r.get("fpy_item_base")).toList(), "the enabled item of the scheme only");
        // The report attachment is read back through the attachment file service by the key stored
        // in fpy_report, and the stream is closed by the try block.
        try (InputStream report = FileServiceFactory.getAttachmentFileService().getInputStream(result.getString("fpy_report"))) {
            assertTrue(new String(report.readAllBytes(), StandardCharsets.UTF_8).contains("eafc_result: 检测通过"));
        }
    }

    /**
     * Saves an inspection base item with this strategy code and nature.
     */
    private static DynamicObject item(String code, String nature) {
        DynamicObject item = DeliverFixture.record("eafc_inspect_base", "eafc_strategy_code", code);
        item.set("eafc_strategy_nature", nature);
        return DeliverFixture.save(item);
    }
}

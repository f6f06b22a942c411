/*
 * Exercises the receiver configuration form through the stub host. It covers the number the form
 * generates, the pack-scheme panel that only reception plan 4 shows, and the save checks that
 * differ by transfer type. It also covers the pack-scheme picker and the validator on picked
 * schemes. Schemes come from the DeliverFixture. The picker is reached by invoking
 * donothing_addentry and opening the form that call shows; its returned selection becomes rows of
 * entryentity.
 */
package kd.eafc.fm.deliver;

import static kd.eafc.fm.Records.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.util.DateUtils;

class ReceiverConfigTest {

    /** The receiver form picks these schemes through its pack-scheme picker. */
    private static void pick(View form, DynamicObject... schemes) {
        // This operation shows the picker; Host.open turns that last shown parameter into a view
        // whose parent is the receiver form, so the returned selection lands there.
        Host.invoke(form, "donothing_addentry");
        View picker = Host.open(form.lastShownForm(), form);
        Host.selectListRows(picker, java.util.Arrays.stream(schemes).map(DynamicObject::getPkValue).toArray());
        Host.returnSelection(picker);
    }

    @Test
    void newNumberPanelsAndSaveRefusalsByTransferType() {
        new DeliverFixture();
        View form = Host.openForm("eafc_receiver");
        // New receivers are numbered JS_, then the date of the run as yyyyMMdd, then three digits.
        assertTrue(((String) form.getModel().getValue("eafc_receive_no")).matches("JS_" + DateUtils.getDate("yyyyMMdd") + "\\d{3}"));
        assertEquals(false, form.visible.get("packschemepanel"));
        Host.setValue(form, "eafc_reception_plan", "4");
        assertEquals(true, form.visible.get("packschemepanel"));
        Host.setValue(form, "eafc_reception_plan", "1");

        // Transfer type 2 needs the file-server type, name and address; the address is left unset,
        // so save returns null and shows that error.
        Host.setValue(form, "eafc_transfer_type", "2");
        Host.setValue(form, "eafc_server_type", "4");
        Host.setValue(form, "eafc_server_name", "sftp");
        assertNull(Host.invoke(form, "save"));
        assertEquals("error: 文件服务器类型、名称、地址不能为空", form.shown.get(form.shown.size() - 1));
        // Transfer type 1 needs both interfaces; only the deliver interface is set, so save is
        // refused.
        Host.setValue(form, "eafc_transfer_type", "1");
        Host.setValue(form, "eafc_deliver_api", "http://127.0.0.1/deliver");
        assertNull(Host.invoke(form, "save"));
        assertEquals("error: 移交信息包接口和合并压缩包接口不能为空", form.shown.get(form.shown.size() - 1));
        // Transfer type 3 checks only the custom class; once it is set, save succeeds with the
        // other fields left as they are.
        Host.setValue(form, "eafc_transfer_type", "3");
        assertNull(Host.invoke(form, "save"));
        assertEquals("error: 自定义实现类不能为空", form.shown.get(form.shown.size() - 1));
        Host.setValue(form, "eafc_customize_class", "a.b.Receiver");
        assertTrue(Host.invoke(form, "save").isSuccess());
    }

    @Test
    void packSchemesComeFromThePickerAndAPlanChangeAsksBeforeClearingThem() {
        DeliverFixture f = new DeliverFixture();
        // A third scheme, disabled, which the picker's list must leave out.
        DynamicObject disabled = DeliverFixture.scheme("B", null);
        disabled.set("enable", "0");
        DeliverFixture.save(disabled);
        View form = Host.openForm("eafc_receiver");
        Host.setValue(form, "eafc_reception_plan", "4");
        Host.invoke(form, "donothing_addentry");
        View picker = Host.open(form.lastShownForm(), form);
        // The picker lists the two enabled fixture schemes, volume scheme first.
        assertEquals(List.of(f.volumeScheme.getPkValue(), f.fileScheme.getPkValue()),
                Host.listRows(picker, List.of()).stream().map(r -> r.get("id")).toList(), "enabled schemes only");
        Host.selectListRows(picker, f.volumeScheme.getPkValue());
        Host.returnSelection(picker);
        // The returned row holds the volume scheme, of dimension A.
        assertEquals("A", form.getModel().getEntryEntity("entryentity").get(0).getString("packscheme.dimension"));
        // A second picker leaves out the scheme already on the form.
        Host.invoke(form, "donothing_addentry");
        assertEquals(List.of(f.fileScheme.getPkValue()), Host.listRows(Host.open(form.lastShownForm(), form),
                List.of()).stream().map(r -> r.get("id")).toList(), "schemes already picked are left out");

        // Changing the plan while scheme rows exist asks first: No restores plan 4 and keeps the
        // row, while Yes clears the rows and hides the panel.
        Host.setValue(form, "eafc_reception_plan", "1");
        assertTrue(form.shown.get(form.shown.size() - 1).startsWith("confirm: 切换“封装方案类型”后"));
        Host.answerConfirm(form, MessageBoxResult.No);
        assertEquals("4", form.getModel().getValue("eafc_reception_plan"));
        assertEquals(1, form.getModel().getEntryEntity("entryentity").size());
        Host.setValue(form, "eafc_reception_plan", "1");
        Host.answerConfirm(form, MessageBoxResult.Yes);
        assertEquals(0, form.getModel().getEntryEntity("entryentity").size());
        assertEquals(false, form.visible.get("packschemepanel"));
    }

    @Test
    void validatorRefusesMissingOrRepeatedSchemesAndSavesAValidConfiguration() {
        DeliverFixture f = new DeliverFixture();
        View form = Host.openForm("eafc_receiver");
        Host.setValue(form, "eafc_reception_plan", "4");
        // Plan 4 with no schemes is refused on save.
        assertEquals("请选择封装方案。", error(Host.invoke(form, "save")));
        // Two schemes that both apply to the voucher type count as the same applicable category.
        pick(form, f.volumeScheme, DeliverFixture.scheme("B", f.voucher));
        assertEquals("不可重复选择相同“适用分类”的方案。", error(Host.invoke(form, "save")), "two schemes for vouchers");

        form = Host.openForm("eafc_receiver");
        Host.setValue(form, "eafc_reception_plan", "4");
        // Two schemes with no business type also count as the same category.
        pick(form, f.fileScheme, DeliverFixture.scheme("A", null));
        assertEquals("不可重复选择相同“适用分类”的方案。", error(Host.invoke(form, "save")), "two unified schemes");

        form = Host.openForm("eafc_receiver");
        Host.setValue(form, "eafc_reception_plan", "4");
        // One voucher scheme plus one scheme for every type pass, and both rows are saved.
        pick(form, f.volumeScheme, f.fileScheme);
        assertTrue(Host.invoke(form, "save").isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(form.getModel().getValue("id"), "eafc_receiver");
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
    }
}

/*
 * Runs the delivery job end to end on an EngineFixture. Each test builds a receiver of one
 * reception plan and transfer type, audits an application, runs the dispatched jobs with
 * Host.runJobs, and reads back the tasks and the packages they produced. Plan 1 packages go to the
 * user's downloads and plan 4 packages go to FTP, FTPS or SFTP servers with a notice. Plan 3 sends
 * a data report to a ReceivingSystem stub, while plan 2 builds an ASIP package and sends nothing.
 * unzip maps each entry path to its text, so contents can be matched directly.
 */
package kd.eafc.fm.deliver.engine;

import static kd.eafc.fm.Records.deliverTasks;
import static kd.eafc.fm.Records.unzip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.ReceivingSystem;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fm.openapi.v2.model.DeliverFeeBackModel;
import kd.eafc.fm.service.DeliverOpenApiService;
import kd.eafc.fm.utils.DeliverUtil;

class VolumeDeliverJobTest {

    /** The contents of the messages sent to the user. */
    static List<String> messages(DynamicObject user) {
        // Messages are matched by the user's id as a string in userids; only their contents are
        // returned, in load order.
        return Arrays.stream(BusinessDataServiceHelper.load("bos_message", "id",
                new QFilter("userids", "=", user.getString("id")).toArray())).map(m -> m.getString("content")).toList();
    }

    @Test
    void plan1OfflinePackageLandsInTheUsersDownloadsAndResetsTheArchives() throws IOException {
        EngineFixture f = new EngineFixture();
        // Plan 1, transfer type 2 and deliver mode 2 with both categories give one volume task and
        // one by-file task.
        String applyNo = f.audit(f.receiver("1", "2"), "2", "PZ", "BB");
        Host.runJobs();

        DynamicObject[] tasks = deliverTasks(applyNo);
        // Task order is not relied on: the task with a volume relation id is the volume task, and
        // the other is the by-file task.
        DynamicObject task = tasks[tasks[0].getLong("eafc_volume_relationid") != 0 ? 0 : 1];
        DynamicObject byFile = tasks[tasks[0] == task ? 1 : 0];
        // The job leaves status 2 on success; the reason is passed as the assertion message so a
        // failure shows why.
        assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
        assertEquals("2", byFile.getString("eafc_status"), byFile.getString("eafc_reason"));
        DynamicObject fileRow = task.getDynamicObjectCollection("eafc_entryentity_file").get(0);
        // The package is EAFC-, the date of the run as yyyyMMdd, six digits and .zip; the request
        // id is 13 digits followed by three word characters.
        assertTrue(fileRow.getString("eafc_file_name").matches("EAFC-" + DateUtils.getDate("yyyyMMdd") + "-\\d{6}\\.zip"));
        assertTrue(fileRow.getString("eafc_req_id").matches("\\d{13}\\w{3}"));
        // The download record is found by the package's address, and its name joins task number,
        // volume id and 1.
        DynamicObject download = BusinessDataServiceHelper.loadSingle("eafc_download_mag", "id",
                new QFilter("eafc_downloadurl", "=", fileRow.getString("eafc_file_address")).toArray());
        assertEquals("档案移交_" + task.getString("eafc_task_no") + "_" + f.v1.getLong("id") + "_1", download.getString("eafc_name"));
        assertEquals(f.user.getPkValue(), download.getDynamicObject("eafc_opt_user").getPkValue());

        // Entries under 电子档案/volume id/bill id hold each file's uploaded text, showing that the
        // bytes came from the attachment service.
        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(download.getString("eafc_downloadurl")));
        String volume = "电子档案/" + f.v1.getLong("id");
        String bill = volume + "/" + f.v1Files[0].getLong("id");
        assertEquals("PZ-2024-001:凭证1.pdf", zip.get(bill + "/凭证1.pdf"));
        assertEquals("PZ-2024-001:附件1.jpg", zip.get(bill + "/附件1.jpg"));
        String billEep = zip.get(bill + ".eep");
        // The bill eep holds the archive number and a 32-digit hexadecimal signature.
        assertTrue(billEep.contains("<档号>PZ-2024-001</档号>") && billEep.matches("(?s).*<签名结果>[0-9a-f]{32}</签名结果>.*"), billEep);
        // The volume eep lists each bill eep by relative path, here the second bill's.
        assertTrue(zip.get(volume + ".eep").contains("<相对路径>/" + f.v1.getLong("id") + "/" + f.v1Files[1].getLong("id") + ".eep</相对路径>"));
        assertTrue(zip.get("目录案卷.xml").contains("<档号>JZ-2024-001</档号>"));
        assertTrue(zip.get("说明文件.txt").matches("(?s).*校验码：[0-9a-f]{32}.*"));
        assertTrue(zip.get("其他文件夹/其他.xml").contains("<题名>记-PZ-2024-002</题名>"));
        // The root holds both registers of the scheme tree, and the by-file package also has the
        // docx register.
        assertTrue(zip.containsKey("电子文件移交接收登记表.docx") && zip.containsKey("目录文件（电子会计档案登记表）.xlsx"));
        String byFileAddress = byFile.getDynamicObjectCollection("eafc_entryentity_file").get(0).getString("eafc_file_address");
        assertTrue(unzip(FileServiceFactory.getAttachmentFileService().getInputStream(byFileAddress)).containsKey("电子文件移交接收登记表.docx"));

        // The user's message carries the application number in upper case; afterwards the volume
        // and file management statuses are cleared.
        assertTrue(messages(f.user).stream().anyMatch(m -> m.contains(applyNo.toUpperCase()) && m.contains("已完成信息包生成")));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.v1.getLong("id"), "VOLUME"));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.v1Files[0].getLong("id"), "FILE"));
    }

    @Test
    void plan4CustomPackagesGoToTheFtpFtpsAndSftpServersWithANotice() throws Exception {
        // Both resources close only after all three server kinds have run; the ReceivingSystem
        // records every notice it gets.
        try (FileServers servers = new FileServers(); ReceivingSystem receiving = new ReceivingSystem("app", "secret")) {
            // Each row pairs a server type code with the port and root of the server it targets.
            Object[][] kinds = {{"2", servers.ftpPort, servers.ftpRoot}, {"1", servers.ftpsPort, servers.ftpsRoot},
                    {"4", servers.sftpPort, servers.sftpRoot}};
            for (Object[] kind : kinds) {
                // A new fixture per kind clears the store, so each round has its own application
                // and tasks.
                EngineFixture f = new EngineFixture();
                DynamicObject receiver = f.receiver("4", "2");
                receiver.set("eafc_server_type", kind[0]);
                receiver.set("eafc_server_address", "127.0.0.1");
                receiver.set("eafc_port", String.valueOf(kind[1]));
                receiver.set("eafc_account", FileServers.USER);
                receiver.set("eafc_secret_key", FileServers.PASSWORD);
                // Each kind uploads to its own folder, for example /in4 for SFTP, which is both
                // the recorded address prefix and a folder under that server's root.
                receiver.set("eafc_dir_path", "/in" + kind[0]);
                receiver.set("eafc_notice_flag", "true");
                receiver.set("eafc_notice_url", receiving.getUrl() + "/receive/notice");
                receiver.set("eafc_app_id", "app");
                String applyNo = f.audit(receiver, "1", "PZ", "BB");
                Host.runJobs();

                DynamicObject[] tasks = deliverTasks(applyNo);
                assertEquals(2, tasks.length);
                for (DynamicObject task : tasks) {
                    assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
                    DynamicObject fileRow = task.getDynamicObjectCollection("eafc_entryentity_file").get(0);
                    String name = fileRow.getString("eafc_file_name");
                    assertEquals("/in" + kind[0] + "/" + name, fileRow.getString("eafc_file_address"));
                    Path onServer = ((Path) kind[2]).resolve("in" + kind[0]).resolve(name);
                    // The upload's response tag must contain succeed.
                    assertTrue(fileRow.getString("eafc_response_tag").contains("succeed"));
                    // The notice for this task is found by request id, and its sign must equal the
                    // MD5 of the file actually stored on the server.
                    JSONObject notice = receiving.notices.stream()
                            .filter(n -> n.getString("reqid").equals(fileRow.getString("eafc_req_id"))).findFirst().orElseThrow();
                    assertEquals(DeliverUtil.getMd5ByFile(onServer.toFile()), notice.getString("sign"));
                    Map<String, String> zip = unzip(Files.newInputStream(onServer));
                    assertTrue(zip.containsKey("目录文件（电子会计档案登记表）.xlsx"), zip.keySet().toString());
                    // The volume task's package has bill folders named by id with a per-bill xml,
                    // the volume eep with item count 4, the printed register showing the unit
                    // name, and the docx register.
                    if (task.getLong("eafc_volume_relationid") != 0) {
                        String bill = f.v1Files[0].getLong("id") + "/";
                        assertEquals("PZ-2024-001:凭证1.pdf", zip.get(bill + "凭证1.pdf"));
                        assertTrue(zip.get(bill + "PZ-2024-001.xml").contains("<题名>记-PZ-2024-001</题名>"));
                        assertTrue(zip.get("JZ-2024-001.eep").contains("<卷内件数>4</卷内件数>"));
                        assertTrue(zip.get("接收登记表.pdf").contains("acrOrgName: 集团档案馆"), zip.get("接收登记表.pdf"));
                        assertTrue(zip.containsKey("电子文件移交接收登记表.docx"));
                    } else {
                        // The by-file package keeps the report files in folders named by file id.
                        assertEquals("BB-2024-002:报表2.xlsx", zip.get(f.reports[1].getLong("id") + "/报表2.xlsx"));
                    }
                }
                // After delivery, the report files' management status is cleared.
                assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.reports[0].getLong("id"), "FILE"));
            }
        }
    }

    @Test
    void plan3OnlineSendsTheDataReportAndTheFeedbackIsRecorded() throws Exception {
        try (ReceivingSystem receiving = new ReceivingSystem("eafc-app", "s3cret")) {
            EngineFixture f = new EngineFixture();
            // Global parameters tell the job how to reach the stub: a user and user type, the app
            // id and secret the stub was created with, and its base URL.
            Map<String, String> params = Map.of("taiyu_api_user", "13800000000", "taiyu_api_user_type", "Mobile",
                    "taiyu_api_app_id", "eafc-app", "taiyu_api_app_secret", "s3cret", "taiyu_api_base_url", receiving.getUrl());
            params.forEach((k, v) -> {
                DynamicObject param = EngineFixture.record("eafc_global_param", "number", k);
                param.set("eafc_value", v);
                EngineFixture.save(param);
            });
            // Plan 3 with the notice URL on the stub's data endpoint; only PZ is delivered, so
            // there is one task.
            DynamicObject receiver = f.receiver("3", "2");
            receiver.set("eafc_notice_flag", "true");
            receiver.set("eafc_notice_url", receiving.getUrl() + "/receive/data");
            String applyNo = f.audit(receiver, "1", "PZ");
            Host.runJobs();

            DynamicObject task = deliverTasks(applyNo)[0];
            assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
            DynamicObject fileRow = task.getDynamicObjectCollection("eafc_entryentity_file").get(0);
            // The stub's reply is stored verbatim as the response tag.
            assertEquals("{\"code\":\"10000\",\"msg\":\"received\"}", fileRow.getString("eafc_response_tag"));
            JSONObject notice = receiving.notices.get(0);
            // The data report carries the unit's name, and its remark as deptCode.
            assertEquals("集团档案馆", notice.getString("deptName"));
            assertEquals("D01", notice.getString("deptCode"));
            String zipName = notice.getString("dataName");
            assertEquals(fileRow.getString("eafc_file_name"), zipName);
            // The stub keeps uploaded packages by data name; the first upload under this name is
            // unzipped.
            Map<String, String> zip = unzip(new ByteArrayInputStream(receiving.packages.get(zipName).get(0)));
            assertEquals("PZ-2024-002:附件2.jpg", zip.get(f.v1Files[1].getLong("id") + "/附件2.jpg"));

            // Feedback keyed by the request id is answered with code 0000, recorded on the task's
            // file row, and reported to the user with the task number.
            DeliverFeeBackModel feedback = new DeliverFeeBackModel();
            feedback.setReqid(fileRow.getString("eafc_req_id"));
            feedback.setStatus("received");
            assertEquals("0000", new DeliverOpenApiService().feedback(feedback).get("code"));
            DynamicObject after = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "eafc_deliver_task");
            assertTrue(after.getDynamicObjectCollection("eafc_entryentity_file").get(0)
                    .getString("eafc_feedback_detail_tag").contains("\"status\":\"received\""));
            assertTrue(messages(f.user).stream().anyMatch(m -> m.contains("已完成接收") && m.contains(task.getString("eafc_task_no"))));
        }
    }

    @Test
    void plan2BuildsAnAsipPackageAndAnApiReceiverSendsNothing() {
        EngineFixture f = new EngineFixture();
        // Plan 2 with transfer type 1 gives an .asip package with an empty address and creates no
        // download record.
        String applyNo = f.audit(f.receiver("2", "1"), "1", "PZ");
        Host.runJobs();
        DynamicObject task = deliverTasks(applyNo)[0];
        assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
        DynamicObject fileRow = task.getDynamicObjectCollection("eafc_entryentity_file").get(0);
        assertTrue(fileRow.getString("eafc_file_name").matches("EAFC-\\d{8}-\\d{6}\\.asip"));
        assertEquals("", fileRow.getString("eafc_file_address"));
        assertEquals(0, BusinessDataServiceHelper.load("eafc_download_mag", "id", new QFilter[0]).length);
    }

    @Test
    void aVolumeWithoutItemsFailsOnlyItsOwnTask() {
        EngineFixture f = new EngineFixture();
        // A second volume copies v1's fields except the record time but has no files; the audit
        // still gives it a task of its own.
        DynamicObject empty = EngineFixture.record("eafc_volume", "eafc_archivenum", "JZ-2024-002");
        for (String field : List.of("eafc_volume_name", "eafc_arcorg", "eafc_volume_stauts", "eafc_eafc_business",
                "eafc_eafc_book_type", "eafc_year", "eafc_eafc_storage_period", "eafc_billdatestart", "eafc_billdateend")) {
            empty.set(field, f.v1.get(field));
        }
        EngineFixture.save(empty);
        String applyNo = f.audit(f.receiver("1", "2"), "2", "PZ");
        Host.runJobs();

        DynamicObject[] tasks = deliverTasks(applyNo);
        assertEquals(2, tasks.length);
        for (DynamicObject task : tasks) {
            // v1's task succeeds; only the empty volume's task gets status 3, with a reason naming
            // that volume's id.
            if (task.getLong("eafc_volume_relationid") == f.v1.getLong("id")) {
                assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
            } else {
                assertEquals("3", task.getString("eafc_status"));
                assertTrue(task.getString("eafc_reason").contains("案卷" + empty.getLong("id") + "下没有条目，无需移交"));
            }
        }
    }

    @Test
    void aStoppedApplicationFailsItsRemainingTasks() {
        EngineFixture f = new EngineFixture();
        String applyNo = f.audit(f.receiver("1", "2"), "2", "PZ", "BB");
        // Setting the close flag to 1 before the jobs run ends the first task with status 3 and
        // the termination reason.
        DeliverUtil.putCloseFlag(applyNo, "1");
        Host.runJobs();
        DynamicObject[] tasks = deliverTasks(applyNo);
        assertEquals("移交任务终止", tasks[0].getString("eafc_reason"));
        assertEquals("3", tasks[0].getString("eafc_status"));
    }

    @Test
    void plan1ItemsCarryTheirOwnCategoryInTheirClassNumber() throws IOException {
        EngineFixture f = new EngineFixture();
        // Only PZ is delivered, so the single task is v1's volume task.
        String applyNo = f.audit(f.receiver("1", "2"), "2", "PZ");
        Host.runJobs();
        DynamicObject task = deliverTasks(applyNo)[0];
        assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(
                task.getDynamicObjectCollection("eafc_entryentity_file").get(0).getString("eafc_file_address")));
        String billEep = zip.get("电子档案/" + f.v1.getLong("id") + "/" + f.v1Files[0].getLong("id") + ".eep");
        // The class number starts with the type code, the category code and the business type
        // number, joined by ·.
        assertTrue(billEep.contains("<分类号>KJ·PZL·PZ·"), billEep);
    }

    @Test
    void asipPackagesStayInTheTaskFolderAndLeaveNothingInTheWorkingDirectory() {
        for (String plan : List.of("2", "4")) {
            EngineFixture f = new EngineFixture();
            // Pack type 2 on the volume scheme gives an .asip package; plans 2 and 4 each run on a
            // fresh fixture.
            f.volumeScheme.set("packtype", "2");
            EngineFixture.save(f.volumeScheme);
            String applyNo = f.audit(f.receiver(plan, "1"), "1", "PZ");
            Host.runJobs();
            DynamicObject task = deliverTasks(applyNo)[0];
            assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
            String name = task.getDynamicObjectCollection("eafc_entryentity_file").get(0).getString("eafc_file_name");
            assertTrue(name.endsWith(".asip"), name);
            // No file with the package's name is left in the working directory.
            assertFalse(new File(name).exists(), plan);
        }
    }

    @Test
    void aByFileCatalogueAfterTheBillFoldersListsEveryBillWithAllItsFileNames() throws IOException {
        EngineFixture f = new EngineFixture();
        DynamicObjectCollection nodes = f.fileScheme.getDynamicObjectCollection("treeentryentity");
        // Turns on metadata for the bill.ftl node (third tree row) and adds a catalogue file at
        // the root after the bill folders; only BB is delivered, so the single task is by file.
        nodes.get(2).set("iswritemetadata", true);
        EngineFixture.node(f.fileScheme, nodes.get(0).getLong("id"), "2", "目录案卷", "2", null, false, "category.ftl");
        EngineFixture.save(f.fileScheme);
        String applyNo = f.audit(f.receiver("4", "2"), "2", "BB");
        Host.runJobs();

        DynamicObject task = deliverTasks(applyNo)[0];
        assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
        String address = task.getDynamicObjectCollection("eafc_entryentity_file").get(0).getString("eafc_file_address");
        String catalogue = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(address)).get("目录案卷.xml");
        // The catalogue lists both reports, and each entry joins the file name and its metadata
        // xml with |.
        assertTrue(catalogue.contains("<档号>BB-2024-001</档号>") && catalogue.contains("<档号>BB-2024-002</档号>"), catalogue);
        assertTrue(catalogue.contains("<电子文件名>报表1.xlsx|BB-2024-001.xml</电子文件名>"), catalogue);
    }

    @Test
    void anXmlFileBuiltFromTheElementConfigurationIsWellFormed() throws Exception {
        EngineFixture f = new EngineFixture();
        // Row 0 of the tree is the root folder; the new xml node has no template, and its elements
        // come from the rows added below.
        long root = f.volumeScheme.getDynamicObjectCollection("treeentryentity").get(0).getLong("id");
        long node = EngineFixture.node(f.volumeScheme, root, "2", "卷内目录", "2", null, false, null);
        EngineFixture.save(f.volumeScheme);
        // Root element 案卷 holds the archive number as text, with a 年度 child and a list element 文件
        // repeated per item; v1 has two items, so two.
        long volume = element(node, 0, 1, "案卷", "${data.archiveNum!}", false);
        element(node, volume, 2, "年度", "${data.year!}", false);
        element(node, volume, 3, "文件", "data.itemEntityList as item", true);
        String applyNo = f.audit(f.receiver("4", "2"), "2", "PZ");
        Host.runJobs();

        DynamicObject task = deliverTasks(applyNo)[0];
        assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
        String address = task.getDynamicObjectCollection("eafc_entryentity_file").get(0).getString("eafc_file_address");
        String xml = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(address)).get("卷内目录.xml");
        Element element = DocumentHelper.parseText(xml).getRootElement();
        assertEquals("JZ-2024-001", element.getTextTrim());
        assertEquals("2024", element.elementText("年度"));
        assertEquals(2, element.elements("文件").size());
    }

    /** An element of the XML configuration of a pack tree file node, packed, in this row order. */
    private static long element(long node, long parent, int seq, String name, String value, boolean list) {
        // Element rows are records of their own, keyed to the node by packentryid; the returned id
        // becomes the parent of child rows.
        DynamicObject element = EngineFixture.record("eafc_packsch_ent", "packentryid", node);
        element.set("parententryid", parent);
        element.set("rowseq", seq);
        element.set("signname", name);
        element.set("valtakinglogic", value);
        element.set("islist", list);
        element.set("ispack", true);
        return EngineFixture.save(element).getLong("id");
    }
}

/*
 * Exports a single record to PDF through the platform print service, building one print task
 * inside one print work and returning the first attachment produced.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;

/**
 * 套打工具
 */
public class NewPrintUtil {

    /**
     * 按打印模板编码将一张单据导出为 PDF，返回生成的文件
     *
     * @param templateNumber 打印模板编码
     * @param pkId           单据主键
     */
    public static PrtAttach.AttachDetail newPrint(String templateNumber, Object pkId) {
        PrintTask printTask = new PrintTask();
        // The template number is turned into a template id before the task is built.
        printTask.setTplId(BosPrintServiceHelper.getTplIdByNum(templateNumber));
        // A mutable ArrayList is passed instead of the fixed-size singleton list itself.
        printTask.setPkIds(new ArrayList<>(Collections.singletonList(pkId)));
        List<PrintTask> printTasks = new ArrayList<>(1);
        printTasks.add(printTask);
        PrintWork work = new PrintWork();
        // Language and export type are fixed to zh_CN and pdf.
        work.setPrintLang("zh_CN");
        work.setExpType("pdf");
        work.setTaskList(printTasks);
        // Only the first attachment in the result is returned.
        return BosPrintServiceHelper.execPrint(work).getAttachDetail().get(0);
    }
}

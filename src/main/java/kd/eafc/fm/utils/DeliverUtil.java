/*
 * Coordinates batch handover jobs through a shared cache and prepares the archive files those jobs
 * produce. Each per-batch entry is keyed by a prefix plus the batch number and holds a stop flag,
 * a concurrency cap, a sleep interval, a running-task counter or a processed count. A caller
 * checks isClosed and canAdd, calls addCache before a task and releaseCache after it, and reads
 * the cap and interval through the getters, which fall back to defaults when nothing is stored.
 * The remaining methods hash .eep files into one check code, write digests into signature-result
 * elements of EEP XML, fill Word and Excel templates from classpath resources, build dotted
 * category numbers and send a system message.
 */
package kd.eafc.fm.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.eafc.common.constant.syset.EafcPackSchemeConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.file.SM3Util;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * @Description 移交工具类 : kd.eafc.fm.utils.DeliverUtil
 */
public class DeliverUtil {

    private static Log logger = LogFactory.getLog(DeliverUtil.class);
    /**
     * Key prefixes; each is joined with the batch number, so entries of one batch never collide
     * with another batch's entries.
     */
    private static final String DELIVER_EXECUTE_CACHE = "deliver_execute_cache_";
    private static final String DELIVER_MAX_EXECUTE = "deliver_max_execute_";
    private static final String DELIVER_DEAL_NUM = "deliver_deal_num_";
    private static final String DELIVER_CLOSE = "deliver_close_";
    private static final String DELIVER_SLEEP_SECONDS = "deliver_sleep_seconds_";
    /**
     * Only this exact value marks a batch as stopped; an absent key or any other stored value
     * means the batch keeps running.
     */
    private static final String YES="1";

    private static final Random rm = new Random();

    /**
     * 是否终止移交任务
     *
     * @param batchNo
     * @return
     */
    public static boolean isClosed(String batchNo) {
        // StringUtils.equals is null-safe, so a missing key yields false rather than an exception.
        String isClose = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_CLOSE + batchNo);
        if (StringUtils.equals(isClose, YES)) {
            logger.info("终止移交任务" + batchNo);
            return true;
        }
        return false;
    }

    /**
     * 是否能够执行任务
     *
     * @param batchNo
     * @return
     */
    public static boolean canAdd(String batchNo) {
        // A blank counter means no task has been counted yet, so adding is allowed.
        String count = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_EXECUTE_CACHE + batchNo);
        // The comparison is inclusive: with the default cap of 20, a stored count of 20 still
        // returns true and 21 returns false. A non-numeric stored value makes parseLong throw.
        return StringUtils.isBlank(count) || ((Long.parseLong(count)) <= getMaxCount(batchNo));
    }

    /**
     * 获取最大任务并发量
     *
     * @param batchNo
     * @return
     */
    public static long getMaxCount(String batchNo) {
        String count = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_MAX_EXECUTE + batchNo);
        // Falls back to 20 only when nothing or blank is stored; a stored non-numeric value throws
        // NumberFormatException.
        return StringUtils.isBlank(count) ? 20 : Long.parseLong(count);
    }

    /**
     * 获取休眠时长
     *
     * @param batchNo
     * @return
     */
    public static long getSleepSeconds(String batchNo) {
        String count = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_SLEEP_SECONDS + batchNo);
        // Falls back to 2 when nothing is stored; a non-numeric value throws.
        return StringUtils.isBlank(count) ? 2 : Long.parseLong(count);
    }


    /**
     * 设置终止标记
     *
     * @param batchNo
     */
    public static void putCloseFlag(String batchNo, String value) {
        // The value is stored as given, and isClosed reacts only to "1". The expiry argument is
        // 604800 (7·24·60·60), seven times the 86400 used for the counters.
        CacheHelper.put(CacheDbEnum.EAFC, DELIVER_CLOSE + batchNo, value, 60 * 60 * 24 * 7);
    }

    /**
     * 设置最大任务并发量
     *
     * @param batchNo
     */
    public static void putMaxExecuteCount(String batchNo, String count) {
        // Stored unchecked as a string; getMaxCount parses it later, so a non-numeric value
        // surfaces there and in canAdd as a NumberFormatException.
        CacheHelper.put(CacheDbEnum.EAFC, DELIVER_MAX_EXECUTE + batchNo, count, 60 * 60 * 24 * 7);
    }

    /**
     * 设置休眠时间
     * @param batchNo
     * @param sleepSeconds
     */
    public static void putSleepSeconds(String batchNo, String sleepSeconds){
        // Stored unchecked; getSleepSeconds parses it on every read.
        CacheHelper.put(CacheDbEnum.EAFC, DELIVER_SLEEP_SECONDS + batchNo, sleepSeconds, 60 * 60 * 24 * 7);
    }

    /**
     * Atomically raises the running-task counter that canAdd compares with the cap and returns the
     * new value. It should be matched by one releaseCache when the task ends, or the count stays
     * high until the key expires.
     */
    public static long addCache(String batchNo) {
        long count = CacheHelper.inc(CacheDbEnum.EAFC, DELIVER_EXECUTE_CACHE + batchNo, 60 * 60 * 24);
        logger.info("移交任务正在执行addCache，batchNo： {}，数量：{}", batchNo, count);
        return count;
    }

    /**
     * Undoes one addCache. The returned value is the counter after the decrement.
     */
    public static long releaseCache(String batchNo) {
        long count = CacheHelper.decr(CacheDbEnum.EAFC, DELIVER_EXECUTE_CACHE + batchNo, 60 * 60 * 24);
        logger.info("移交任务正在执行releaseCache，batchNo： {}，数量：{}", batchNo, count);
        return count;
    }

    /**
     * Drops only the running-task counter, so canAdd then sees a blank value and allows work
     * again. The stop flag, cap, sleep interval and processed count stay as they are.
     */
    public static void remove(String batchNo) {
        logger.info("移交任务正在执行remove，batchNo： {}", batchNo);
        CacheHelper.remove(CacheDbEnum.EAFC, DELIVER_EXECUTE_CACHE + batchNo);
    }

    public static int getDealNumCache(String batchNo) {
        String count = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_DEAL_NUM + batchNo);
        // Uses isEmpty, not isBlank, so unlike getMaxCount a whitespace-only value reaches
        // parseInt and throws.
        return StringUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
    }

    public static void putDealNumCache(int count, String batchNo) {
        // The count is overwritten, not added to, so the caller must pass the running total.
        CacheHelper.put(CacheDbEnum.EAFC, DELIVER_DEAL_NUM + batchNo, String.valueOf(count), 60 * 60 * 24);
    }

    public static void clearDealNumCache(String batchNo) {
        CacheHelper.remove(CacheDbEnum.EAFC, DELIVER_DEAL_NUM + batchNo);
    }

    /**
     * 获取文件的md5加密信息
     *
     * @param file
     * @return
     */
    public static String getMd5ByFile(File file) {
        // Returns 32 lowercase hex characters. Any failure, such as a missing file, is logged and
        // turned into an empty string.
        try (FileInputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        } catch (Exception e) {
            logger.error("文件md5加密异常", e);
        }
        return "";
    }

    /**
     * 生成指定位数的随机字符串
     *
     * @param num 生成的位数
     * @return
     */
    public static String getRandomStr(int num) {
        // A zero or negative length is raised to 1, so getRandomStr(0) returns one character.
        num = num <= 0 ? 1 : num;
        String rangeStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        int rangeStrLen = rangeStr.length();
        // Each character is drawn uniformly from the 62-character alphabet above.
        SecureRandom secureRandom = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < num; i++) {
            sb.append(rangeStr.charAt(secureRandom.nextInt(rangeStrLen)));
        }
        return sb.toString();
    }

    /**
     * Returns the combined MD5 of every .eep file below dirPath, at any depth, or an empty string
     * when there are none or when any of them cannot be read.
     */
    public static String getSignCode(String dirPath) {
        File dir = FileUtils.createNewFile(dirPath);
        List<File> fileEepList = new ArrayList<>();
        //递归遍历,用来获取所有电子档案文件,方便后续根据文件名称进行排序
        getEepFile(fileEepList, dir);
        String signCode = "";

        if (fileEepList.size() > 0) {
            //获取到eep文件后,将根据文件名称排序.
            fileSort(fileEepList);
            List<String> fileNameList = fileEepList.stream().map(File::getName).collect(Collectors.toList());
            logger.info("getSignCode排序后：" + fileNameList);

            signCode = createSignCode(fileEepList);
        }
        return signCode;
    }

    /**
     * 生成CDD（电子档案单元）校验码
     *
     * @param fileEepList
     * @return
     */
    private static String createSignCode(List<File> fileEepList) {
        // Appends one 32-character hex digest per file in list order. One unreadable file aborts
        // the whole code with an empty string instead of skipping that file.
        StringBuilder sb = new StringBuilder();
        for (File fileTmp : fileEepList) {
            try (FileInputStream fileInputStream = new FileInputStream(fileTmp);) {
                sb.append(DigestUtils.md5Hex(fileInputStream));
            } catch (Exception e) {
                logger.error("fileInputStream error", e);
                return "";
            }
        }

        // 在上步拼接的MD5结果基础上再进行MD5运算，得到16进制小写字符串：CDD校验码
        try {
            // For two files this hashes a 64-character hex string into a 32-character one.
            // DigestUtils encodes the string as UTF-8 first.
            String cddCheck = DigestUtils.md5Hex(sb.toString());
            return cddCheck;
        } catch (Exception e) {
            logger.error("getSignCode error", e);
        }
        return "";
    }

    /**
     * 递归找出所有的eep格式的档案文件
     *
     * @param allEepFilesList 用来收集各级目录下的所有eep文件
     * @param file
     */
    private static void getEepFile(List<File> allEepFilesList, File file) {

        // Directories are walked depth-first. A null from listFiles, which means an I/O error or
        // no access, is skipped silently.
        if (file.isDirectory()) {
            File[] filesArr = file.listFiles();
            if (filesArr != null && filesArr.length > 0) {
                for (File fileTmp : filesArr) {
                    getEepFile(allEepFilesList, fileTmp);
                }
            }
        } else {
            // 是文件
            String fileName = file.getName();
            // The suffix test is case-sensitive, so a file named X.EEP is not collected.
            if (fileName.endsWith(".eep")) {
                allEepFilesList.add(file);
            }
        }
    }

    /**
     * 文件按照名称进行降序排序
     *
     * @param fileEepList
     */
    private static void fileSort(List<File> fileEepList) {

        // Only the bare file name is compared, in descending order. List.sort is stable, so equal
        // names from different folders keep their traversal order.
        fileEepList.sort(Comparator.comparing(File::getName).reversed());
    }

    /**
     * 获取文件相对于给定目录的相对路径
     *
     * @param fileAbsolutePath 文件的绝对路径
     * @param baseAbsolutePath 根目录的绝对路径
     * @return
     */
    public static String getRelativePath(String fileAbsolutePath, String baseAbsolutePath) {

        // 将目录和文件路径转换为Path对象
        java.nio.file.Path rootDirectory = Paths.get(baseAbsolutePath);
        // relativize needs both paths to be absolute or both relative, otherwise it throws
        // IllegalArgumentException. With base /a/b and file /a/b/c/d.eep the result is c/d.eep,
        // and a file outside the base yields a path with "..".
        java.nio.file.Path filePath = Paths.get(fileAbsolutePath);
        // 计算相对路径
        java.nio.file.Path relativePath = rootDirectory.relativize(filePath);

        // 输出相对路径
        return relativePath.toString();

    }

    public static String getUnixRelativePath(String fileAbsolutePath, String baseAbsolutePath) {
        String path = getRelativePath(fileAbsolutePath, baseAbsolutePath);
        // Turns Windows separators into slashes and forces a leading slash, so "c\d.eep" becomes
        // "/c/d.eep". A file equal to the base gives an empty relative path, which becomes "/".
        String unixPath = path.replace("\\", "/");
        if (!unixPath.startsWith("/")) {
            unixPath = "/" + unixPath;
        }
        return unixPath;
    }

    /**
     * 创建不解析外部实体的SAXReader
     *
     * @return
     * @throws SAXException
     */
    private static SAXReader newSecureReader() throws SAXException {
        // Turns off external general entities, external parameter entities and external DTD
        // loading, so a parsed document cannot pull in outside resources. setFeature throws
        // SAXException if the parser does not support a feature.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    //获取“目录文件”标签内容作为签名数据
    public static String getSignatureDataByLiangZiWeiYe(File file) {
        try {
            SAXReader eepReader = newSecureReader();
            org.dom4j.Document eepDoc = eepReader.read(file);
            Map<String, String> namespaceURIs = new HashMap<>();
            namespaceURIs.put("erm", "http://www.saac.gov.cn/standards/ERM/encapsulation");

            XPath signXPath = DocumentHelper.createXPath("//目录文件");
            signXPath.setNamespaceURIs(namespaceURIs);
            Element signElement = (Element) signXPath.selectSingleNode(eepDoc);

            if (signElement == null) {
                logger.error("未找到“目录文件”标签。");
                return "";
            }

            // 递归提取标签内的所有文本内容
            StringBuilder signContentBuilder = new StringBuilder();
            extractTextRecursively(signElement, signContentBuilder);
            // Removing every whitespace run makes the result independent of indentation: "a b"
            // followed by "c" becomes "abc".
            return signContentBuilder.toString().replaceAll("\\s+", "");
        } catch (Exception e) {
            logger.error("getSignatureData error", e);
        }
        return "";
    }

    /**
     * 校验签名,签名结果填写.
     *
     * @param file
     * @return
     */
    public static Boolean updateSignResultByLiangZiWeiYe(File file) {
        // Hashes the content of the first 被签名对象 element with SM3Util.hash and writes the digest
        // into every matching 签名结果 element, replacing existing text. The file is then rewritten
        // pretty-printed, even when no result element matched. Because the content has its
        // whitespace removed, the reformatting does not change the digest on a later run.
        XMLWriter writer = null;
        try {
            SAXReader eepReader = newSecureReader();
            org.dom4j.Document eepDoc = eepReader.read(file);
            Map<String, String> namespaceURIs = new HashMap<>();
            namespaceURIs.put("erm", "http://www.saac.gov.cn/standards/ERM/encapsulation");

            XPath signXPath = DocumentHelper.createXPath("//erm:被签名对象");
            signXPath.setNamespaceURIs(namespaceURIs);
            Element signElement = (Element) signXPath.selectSingleNode(eepDoc);

            if (signElement == null) {
                logger.error("未找到“被签名对象”标签。");
                return false;
            }

            // 递归提取标签内的所有文本内容
            StringBuilder signContentBuilder = new StringBuilder();
            extractTextRecursively(signElement, signContentBuilder);
            String signContent = signContentBuilder.toString().replaceAll("\\s+", "");

            XPath resultXPath = DocumentHelper.createXPath("//erm:电子签名块/erm:电子签名/erm:签名结果");
            resultXPath.setNamespaceURIs(namespaceURIs);
            List<Node> nodes = resultXPath.selectNodes(eepDoc);
            for (Node node : nodes) {
                if (node instanceof Element) {
                    Element signResult = (Element) node;

                    signResult.setText(SM3Util.hash(signContent));
                }
            }

            // The whole document is already in memory, so the source file can be truncated and
            // rewritten in place.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                writer = new XMLWriter(fos, OutputFormat.createPrettyPrint());
                writer.write(eepDoc);
                writer.flush();
            }

        } catch (Exception e) {
            logger.error("updateSignResult error", e);
            return false;
        } finally {
            // Close failures are only logged and do not change the returned value.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                logger.error("Failed to close XMLWriter", e);
            }
        }
        return true;
    }

    /**
     * 根据签名方式计算.
     *
     * @param eepFile
     * @param signMethod 签名方式，Signmethod.VAR_1:MD5，Signmethod.VAR_2:SM3
     * @return
     */
    public static Boolean updateSignResultNew(File eepFile, String signMethod) {
        // Unlike updateSignResult, this builds the content as "|name:text" pairs, fills results
        // under 数字签名 rather than 电子签名, and chooses the digest by signMethod. A signMethod that
        // matches neither constant leaves every empty result empty, but the file is still
        // rewritten.
        XMLWriter writer = null;
        try {
            SAXReader eepReader = newSecureReader();
            org.dom4j.Document eepDoc = eepReader.read(eepFile);
            Map<String, String> namespaceURIs = new HashMap<>();
            namespaceURIs.put("erm", "http://www.saac.gov.cn/standards/ERM/encapsulation");

            XPath signXPath = DocumentHelper.createXPath("//erm:被签名对象");
            signXPath.setNamespaceURIs(namespaceURIs);
            Element signElement = (Element) signXPath.selectSingleNode(eepDoc);

            if (signElement == null) {
                logger.error("未找到“被签名对象”标签。");
                return false;
            }

            // 递归提取标签内的所有文本内容
            StringBuilder signContentBuilder = new StringBuilder();
            // For <被签名对象><a>x</a><b><c>y</c></b></被签名对象> the content is "|a:x|b:|c:y".
            extractTextRecursivelyNew(signElement, signContentBuilder);
            String signContent = signContentBuilder.toString();
            logger.info("updateSignResultNew signContent:{}", signContent);

            XPath resultXPath = DocumentHelper.createXPath("//erm:电子签名块/erm:数字签名/erm:签名结果");
            resultXPath.setNamespaceURIs(namespaceURIs);
            List<Node> nodes = resultXPath.selectNodes(eepDoc);
            for (Node node : nodes) {
                if (node instanceof Element) {
                    Element signResult = (Element) node;
                    // A result that already has text is kept, so a second call does not re-sign an
                    // element filled earlier.
                    if (!signResult.getText().isEmpty()) {
                        continue;
                    }
                    if (EafcPackSchemeConstant.Signmethod.VAR_1.getValue().equals(signMethod)) {
                        signResult.setText(DigestUtils.md5Hex(signContent));
                    } else if (EafcPackSchemeConstant.Signmethod.VAR_2.getValue().equals(signMethod)) {
                        signResult.setText(SM3Util.sm3Hash(signContent));
                    }
                }
            }

            try (FileOutputStream fos = new FileOutputStream(eepFile)) {
                writer = new XMLWriter(fos, OutputFormat.createPrettyPrint());
                writer.write(eepDoc);
                writer.flush();
            }

        } catch (Exception e) {
            logger.error("updateSignResultNew error", e);
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                logger.error("Failed to close XMLWriter", e);
            }
        }
        return true;
    }

    /**
     * 校验签名,签名结果填写.
     *
     * @param eepFile
     * @return
     */
    public static Boolean updateSignResult(File eepFile) {
        // Same steps as updateSignResultByLiangZiWeiYe, except that the digest is the MD5 hex of
        // the whitespace-free content.
        XMLWriter writer = null;
        try {
            SAXReader eepReader = newSecureReader();
            org.dom4j.Document eepDoc = eepReader.read(eepFile);
            Map<String, String> namespaceURIs = new HashMap<>();
            namespaceURIs.put("erm", "http://www.saac.gov.cn/standards/ERM/encapsulation");

            XPath signXPath = DocumentHelper.createXPath("//erm:被签名对象");
            signXPath.setNamespaceURIs(namespaceURIs);
            Element signElement = (Element) signXPath.selectSingleNode(eepDoc);

            if (signElement == null) {
                logger.error("未找到“被签名对象”标签。");
                return false;
            }

            // 递归提取标签内的所有文本内容
            StringBuilder signContentBuilder = new StringBuilder();
            extractTextRecursively(signElement, signContentBuilder);
            String signContent = signContentBuilder.toString().replaceAll("\\s+", "");

            XPath resultXPath = DocumentHelper.createXPath("//erm:电子签名块/erm:电子签名/erm:签名结果");
            resultXPath.setNamespaceURIs(namespaceURIs);
            List<Node> nodes = resultXPath.selectNodes(eepDoc);
            for (Node node : nodes) {
                if (node instanceof Element) {
                    Element signResult = (Element) node;

                    // Every matching result is overwritten, including ones that already hold text.
                    signResult.setText(DigestUtils.md5Hex(signContent));
                }
            }

            try (FileOutputStream fos = new FileOutputStream(eepFile)) {
                writer = new XMLWriter(fos, OutputFormat.createPrettyPrint());
                writer.write(eepDoc);
                writer.flush();
            }

        } catch (Exception e) {
            logger.error("updateSignResult error", e);
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                logger.error("Failed to close XMLWriter", e);
            }
        }

        return true;
    }

    /**
     * Pre-order walk over the descendants, not including the starting element itself. Each child
     * adds a bar, its name, a colon and its trimmed text, so an element that holds only child
     * elements contributes "name:" with nothing after it.
     */
    private static void extractTextRecursivelyNew(Element element, StringBuilder builder) {
        Iterator<Element> it = element.elementIterator();
        while (it.hasNext()) {
            Element child = it.next();
            builder.append("|");
            builder.append(child.getName()).append(":").append(child.getTextTrim().trim());
            extractTextRecursivelyNew(child, builder);
        }
    }

    /**
     * Pre-order concatenation with no separators. <a>12</a><b>3</b> and <a>1</a><b>23</b>
     * therefore both give "123".
     */
    private static void extractTextRecursively(Element element, StringBuilder builder) {
        Iterator<Element> it = element.elementIterator();
        while (it.hasNext()) {
            Element child = it.next();
            builder.append(child.getTextTrim());
            extractTextRecursively(child, builder);
        }
    }

    /**
     * 获取文件的扩展名
     *
     * @param fileName 文件名
     * @return 如果存在扩展名，返回扩展名（不包含点）；否则返回空字符串
     */
    public static String getFileExtension(String fileName) {
        // The last dot anywhere in the string counts: "x.tar.GZ" gives "gz", "name." gives an
        // empty string, and "dir.v1/file" gives "v1/file".
        if (fileName == null || fileName.lastIndexOf(".") == -1) {
            return "";
        }
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        return extension.toLowerCase(); // 返回小写形式便于比较
    }

    /**
     * 提取文件路径中的文件名（包括扩展名）
     *
     * @param filePath 文件的完整路径
     * @return 文件名（包括扩展名）
     */
    public static String extractFileName(String filePath) {
        java.nio.file.Path path = Paths.get(filePath);
        // A root path such as "/" has no file name, so getFileName returns null and toString
        // throws NullPointerException.
        return path.getFileName().toString();
    }

    /**
     * 将字符串从头部截取n个字符
     *
     * @param str 输入的字符串
     * @param n   要截取的字符数
     * @return 截取后的字符串，如果原字符串长度不大于n，则返回原字符串
     */
    public static String truncateString(String str, int n) {
        // Length is counted in UTF-16 units. A negative n with a non-null string makes substring
        // throw StringIndexOutOfBoundsException.
        if (str == null || str.length() <= n) {
            return str; // 如果输入字符串为null或者长度不大于要截取的长度，直接返回原字符串
        }
        return str.substring(0, n); // 返回从头部截取的n个字符
    }

    /**
     * 将字节数转换为Kb，并返回Long类型的结果。
     *
     * @param bytes 需要转换的字节数
     * @return 转换后的字节数（以Kb为单位），以Long类型返回
     */
    public static Long bytesToKb(long bytes) {
        if (bytes == 0) {
            return 0L;
        }

        // Rounds away from zero: 1 byte gives 1, 1024 gives 1 and 1025 gives 2. A negative count
        // gives a negative result, for example -1 gives -1.
        BigDecimal kb = new BigDecimal(bytes).divide(new BigDecimal(1024), 0, RoundingMode.UP); // 保留0位小数，向上取整

        return kb.longValue();
    }

    /**
     * srcFilePath names a classpath resource, read relative to this class's package unless it
     * starts with "/". destFilePath is a file-system path that is created or truncated.
     */
    public static void handleEditDoc(String srcFilePath, String destFilePath, String fileSize, String fileAmount, String volAmount, String acrOrgName, String
            recordDetailTime) throws Exception {
        try (InputStream fis = DeliverUtil.class.getResourceAsStream(srcFilePath); OutputStream fos = new FileOutputStream(destFilePath);) {
            XWPFDocument document = new XWPFDocument(fis);

            // Visits body paragraphs and the paragraphs of cells in top-level tables. Headers,
            // footers and tables nested inside cells are not visited.
            Stream.concat(
                            document.getParagraphs().stream(),
                            document.getTables().stream().flatMap(table -> table.getRows().stream()).flatMap(row -> row.getTableCells().stream()).flatMap(cell -> cell.getParagraphs().stream())).forEach(paragraph -> replacePlaceholders(paragraph, fileSize, fileAmount, volAmount,
                    acrOrgName,
                    recordDetailTime));

            // The document is written once, after every placeholder has been replaced.
            document.write(fos);
        }
    }

    private static void replacePlaceholders(XWPFParagraph paragraph, String fileSize, String fileAmount, String volAmount, String acrOrgName, String recordDetailTime) {
        // Only text slot 0 of each run is read and rewritten; any further text slots in a run are
        // left unchanged.
        paragraph.getRuns().forEach(run -> {
            String text = run.getText(0);
            if (StringUtils.isNotBlank(text)) {
                // A placeholder is replaced only when it lies wholly inside one run. All values but
                // recordDetailTime must be non-null; a null record time leaves its placeholder empty.
                // A value containing a later placeholder name, such as "fileSize" inside fileAmount,
                // gets replaced too.
                text = text.replace("fileAmount", fileAmount).replace("fileSize", fileSize).replace("volAmount", volAmount).replace("acrOrgName",
                        acrOrgName).replace("recordDetailTime", StringUtils.defaultString(recordDetailTime));
                run.setText(text, 0);
            }
        });
    }
    
    /**
     * Storage-period codes map to localized labels, which are loaded once when the class
     * initializes. The double-brace initializer creates an anonymous HashMap subclass that stays
     * modifiable.
     */
    public static final Map<String, String> MAPPING_MAP = new HashMap<String, String>() {{
		put("1", ResManager.loadKDString("10年", "DeliverUtil_0", "eafc-fm", new Object[0]));
		put("2", ResManager.loadKDString("30年", "DeliverUtil_1", "eafc-fm", new Object[0]));
	    put("3", ResManager.loadKDString("永久", "DeliverUtil_2", "eafc-fm", new Object[0]));
    }};
    
    /**
     * Uses the same codes as MAPPING_MAP but maps them to short period codes.
     */
    public static final Map<String, String> PERIOD_MAPPING_MAP = new HashMap<String, String>() {{
		put("1", "D10");
		put("2", "D30");
	    put("3", "Y");
    }};
    
    
    public static String storagePeriodMapping(String storagePeriod) {

    	// An unknown or null code returns null.
    	return MAPPING_MAP.get(storagePeriod);
    }
    

    /**
     * Joins the non-empty parts with "·" in a fixed order. For ("WS","KJ","","y","007","Y") the
     * result is "WS·KJ·y·007·Y", because the empty business type is skipped.
     */
    public static String buildCategoryNumber(String archiveTypeNumber, String categoryTypeNumber, String businessTypeNumber, String year, String uniqueCode, String storagePeriod) {
		StringBuilder sb = new StringBuilder();
		appendIfNotEmpty(sb, archiveTypeNumber);
		appendIfNotEmpty(sb, categoryTypeNumber);
		appendIfNotEmpty(sb, businessTypeNumber);
		appendIfNotEmpty(sb, year);
		appendIfNotEmpty(sb, uniqueCode);
		appendIfNotEmpty(sb, storagePeriod);
		return sb.toString();
	}

	/**
	 * The separator goes only between values, so skipped null or empty values never leave doubled
	 * or leading dots.
	 */
	public static void appendIfNotEmpty(StringBuilder sb, String value) {
		if (StringUtils.isNotEmpty(value)) {
			if (sb.length() > 0) {
				sb.append("·");
			}
			sb.append(value);
		}
	}
    

	/**
	 * 填充xlsx文件
	 *
	 * @param registerPath 输出文件路径
	 * @param templatePath 模板文件路径
	 * @param list         需填充数据源
	 * @throws Exception
	 */
	public static void fillXlsxFile(String registerPath, String templatePath, List<Map<String, String>> list) throws Exception {
		// The template comes from the classpath and the output goes to registerPath. The sheet
		// must have a second row of string titles, and each map key must match one of those
		// titles.
		try (
				InputStream resourceAsStream = DeliverUtil.class.getResourceAsStream(templatePath);
				Workbook workbook = WorkbookFactory.create(resourceAsStream)
		) {
			try (
					FileOutputStream fileOut = new FileOutputStream(registerPath);
			) {

				// 获取第一个工作表
				Sheet sheet = workbook.getSheetAt(0);
				// Row index 1, the second row, holds the column titles, which are mapped to their
				// column numbers. If two titles are the same, the later column wins.
				Row titleRow = sheet.getRow(1);
				Map<String, Integer> titleToColumnIndex = new HashMap<>(titleRow.getLastCellNum());

				// getLastCellNum is one past the last cell index. An empty or non-string title
				// cell in this range makes the loop throw.
				for (int i = 0; i < titleRow.getLastCellNum(); i++) {
					Cell cell = titleRow.getCell(i);
					String title = cell.getStringCellValue();
					titleToColumnIndex.put(title, i);
				}
				// Data starts on the third row, one row per map in list order, and overwrites rows
				// the template already has.
				int rowIndex = 2;
				for (Map<String, String> data : list) {
					Row row = sheet.getRow(rowIndex++);
					if (row == null) {
						// rowIndex was already incremented, so rowIndex - 1 is the row just looked
						// up.
						row = sheet.createRow(rowIndex - 1);
					}
					for (Map.Entry<String, String> entry : data.entrySet()) {
						// A key that matches no title gives a null index, and unboxing it throws
						// NullPointerException.
						Cell cell = row.getCell(titleToColumnIndex.get(entry.getKey()));
						if (cell == null) {
							cell = row.createCell(titleToColumnIndex.get(entry.getKey()));
						}
						cell.setCellValue(entry.getValue());
					}
				}
				workbook.write(fileOut);
			}
		}
	}
    
	/**
	 * Returns true only when the message center returns a non-null, non-zero id. The recipients
	 * and the content are logged at info level.
	 */
	public static boolean sendSysMsg(String title, List<Long> userIds, String content) {
		logger.info("DeliverUtil sendSysMsg userIds={}, content={}", JSONObject.toJSONString(userIds), content);
		MessageInfo message = new MessageInfo();
		message.setType("message");
		message.setTitle(title);
		message.setUserIds(userIds);
		message.setSenderName(ResManager.loadKDString("电子档案云消息", "DeliverUtil_3", "eafc-fm", new Object[0]));
		message.setTag(ResManager.loadKDString("重要,必读", "DeliverUtil_4", "eafc-fm", new Object[0]));
		message.setContent(content);
		Long msgId = MessageCenterServiceHelper.sendMessage(message);
		logger.info("DeliverUtil sendSysMsg msgId={}", msgId);
		if (msgId != null && msgId != 0) {
			return true;
		}
		return false;
	}

}

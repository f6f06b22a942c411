/*
 * Converts platform records (DynamicObject) into flat beans that describe files, with one mutable
 * field per attribute and plain getters and setters. The only logic is in the static factories.
 * toEntity reads a record whose fields carry the eafc_ prefix, toInvoiceEntityList and
 * toInvoiceEntity read an invoice record built on download_url, and toXbrlEntity reads an XBRL
 * record. Each factory takes the record's primary key as fileId, strips the characters \ / : * ? "
 * < > | ' & from the file name and takes fileSuffix from the cleaned name, so every entity built
 * from one record has the same fileId. Fields a factory does not touch stay null or false.
 */
package kd.eafc.fm.model;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.FileUtils;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileInfoEntity {

    /**
     * Used by the tax-URL factories to log each address they read and the finished entity as JSON.
     */
    private static Log logger = LogFactory.getLog(FileInfoEntity.class);

    /**
     * 是否为凭证文件
     */
    private boolean isVoucherFile;

    /**
     * 凭证文件fileId
     */
    private Long fileId;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 文件路径
     */
    private String fileUrl;

    /**
     * 文件根哈希
     */
    private String fileHash;

    /**
     * 文件大小
     */
    private Long fileSize;

    /**
     * 文件编码
     */
    private String fileCode;

    /**
     * 文件签名
     */
    private String fileSign;

    /**
     * ipdp文件id
     */
    private String docFileId;

    /**
     *文件路径
     */
    private String filePath;
    // 元数据文件MD5码
    private String fileMd5;
    //元数据文件国密SM3码
    private String fileSm3;
    // 元数据文件地址

    private String fileAddress;
    // 元数据文件格式

    private String fileSuffix;
    // 元数据文件创建时间
    private String fileCreateTime;
    // 文件序号
    private String fileSeqNo;
    // 文件排序
    private Integer fileOrder;
    // 来源
    private String fileSource;
    // 扫描类型
    private String scanType;

    // 加密时间
    private String encryptionTime;

    // 加密结果
    private String encryptionResult;

    // 关系类型
    private String relationType;
    // 关系描述
    private String relationDesc;
    // 关联的业务单据Id
    private String relatedBillId;
    
    private String relFileId;
    public String getEncryptionResult() {
        return encryptionResult;
    }

    public void setEncryptionResult(String encryptionResult) {
        this.encryptionResult = encryptionResult;
    }

    public boolean isVoucherFile() {
        return isVoucherFile;
    }

    public void setVoucherFile(boolean voucherFile) {
        isVoucherFile = voucherFile;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }

    public String getDocFileId() {
        return docFileId;
    }

    public void setDocFileId(String docFileId) {
        this.docFileId = docFileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getFileSm3() {
        return fileSm3;
    }

    public void setFileSm3(String fileSm3) {
        this.fileSm3 = fileSm3;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getFileCreateTime() {
        return fileCreateTime;
    }

    public void setFileCreateTime(String fileCreateTime) {
        this.fileCreateTime = fileCreateTime;
    }

    public String getFileSeqNo() {
        return fileSeqNo;
    }

    public void setFileSeqNo(String fileSeqNo) {
        this.fileSeqNo = fileSeqNo;
    }

    public Integer getFileOrder() {
        return fileOrder;
    }

    public void setFileOrder(Integer fileOrder) {
        this.fileOrder = fileOrder;
    }

    public String getFileSource() {
        return fileSource;
    }

    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    public String getScanType() {
        return scanType;
    }

    public void setScanType(String scanType) {
        this.scanType = scanType;
    }

    public String getEncryptionTime() {
        return encryptionTime;
    }

    public void setEncryptionTime(String encryptionTime) {
        this.encryptionTime = encryptionTime;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getRelationDesc() {
        return relationDesc;
    }

    public void setRelationDesc(String relationDesc) {
        this.relationDesc = relationDesc;
    }

    public String getRelatedBillId() {
        return relatedBillId;
    }

    public void setRelatedBillId(String relatedBillId) {
        this.relatedBillId = relatedBillId;
    }

    public String getRelFileId() {
		return relFileId;
	}

	public void setRelFileId(String relFileId) {
		this.relFileId = relFileId;
	}

	/**
	 * Builds an entity from a record whose field names start with eafc_. The primary key is cast
	 * to Long, so a record whose key is of another type fails with ClassCastException. The name
	 * comes from eafc_filename when it has text; otherwise it is cut from the environment-resolved
	 * path of eafc_fileurl, and either way it must be non-null before the cleaning step. fileUrl
	 * keeps the raw eafc_fileurl value, not the resolved path.
	 */
	public static FileInfoEntity toEntity(DynamicObject dy) {
        FileInfoEntity entity = new FileInfoEntity();
        entity.setFileId((Long) dy.getPkValue());
        // 文件类型
        entity.setFileType(dy.getString("eafc_filetype"));
        // 文件名称
        String fileName = dy.getString("eafc_filename");
        // 若原单据没有文件名称，则根据文件url获取文件名称
        if (StringUtils.isBlank(fileName)) {
            // 根据当前环境，返回文件路径
            String path = FileUtils.getRealPath(dy.getString("eafc_fileurl"));
            fileName = DeliverUtil.extractFileName(path);
        }
        // 替换掉特殊字符
        String resultName = fileName.replaceAll("[\\\\/:*?\"<>|'&]", "");
        // Cleaning only removes characters and never replaces them, so "dir/report:v1.pdf" becomes
        // "dirreportv1.pdf", and the suffix taken from it on the next call is "pdf". A name with
        // none of these characters passes through unchanged.
        entity.setFileName(resultName);
        // 文件类型
        entity.setFileSuffix(FilenameUtils.getExtension(resultName));
        // 文件路径
        entity.setFileUrl(dy.getString("eafc_fileurl"));
        // 文件根哈希
        entity.setFileHash(dy.getString("eafc_filehash"));
        // 文件编码
        entity.setFileCode(dy.getString("eafc_code"));

        // The signature is cleaned with the same character set only when it has non-blank text;
        // null, empty or whitespace-only values are stored as read.
        String fileSign = dy.getString("eafc_sign");
        if (StringUtils.isNotBlank(fileSign)) {
            fileSign = fileSign.replaceAll("[\\\\/:*?\"<>|'&]", "");
        }
        entity.setFileSign(fileSign);
        // ipdp文件id
        entity.setDocFileId(dy.getString("eafc_doc_filefd"));
        // 文件创建时间
        entity.setFileCreateTime(DateUtils.format(dy.getDate("eafc_file_createtime"), "yyyy-MM-dd HH:mm:ss"));
        // 文件排序
        entity.setFileOrder(dy.getInt("eafc_file_order"));
        // 文件来源
        entity.setFileSource(dy.getString("eafc_file_source"));
        // 扫描类型
        entity.setScanType(dy.getString("eafc_scan_type"));
        return entity;
    }

    /**
     * Returns one to four entities for one invoice record, in the order main file, tax PDF, tax
     * OFD, tax XML. The main file from download_url is always added, and each tax file is added
     * only when its getter returns non-null, that is, when its URL field is non-empty. For
     * example, a record with download_url and eafc_tax_ofd_url set but empty PDF and XML URLs
     * gives a list of two. All entries carry the same fileId, so they cannot be told apart by id.
     */
    public static List<FileInfoEntity> toInvoiceEntityList(DynamicObject dy) {
        // 发票文件列表：2类：文件 + 发票
        List<FileInfoEntity> fileInfoEntityList = Lists.newArrayListWithExpectedSize(4);
        FileInfoEntity fileInfoEntity = getFileByDownloadUrl(dy);
        fileInfoEntityList.add(fileInfoEntity);
        FileInfoEntity fileByTaxPdfUrl = getFileByTaxPdfUrl(dy);
        if(Objects.nonNull(fileByTaxPdfUrl)){
            fileInfoEntityList.add(fileByTaxPdfUrl);
        }
        FileInfoEntity fileByTaxOfdUrl = getFileByTaxOfdUrl(dy);
        if(Objects.nonNull(fileByTaxOfdUrl)){
            fileInfoEntityList.add(fileByTaxOfdUrl);
        }
        FileInfoEntity fileByTaxXmlUrl = getFileByTaxXmlUrl(dy);
        if(Objects.nonNull(fileByTaxXmlUrl)){
            fileInfoEntityList.add(fileByTaxXmlUrl);
        }
        return fileInfoEntityList;
    }

    /**
     * Builds an entity for an XBRL record from xbrlurl and createtime. The name starts as an empty
     * string, so the blank check always passes and the name is always cut from the
     * environment-resolved path. fileUrl still keeps the raw xbrlurl value.
     */
    public static FileInfoEntity toXbrlEntity(DynamicObject dy){
        FileInfoEntity entity = new FileInfoEntity();
        // 文件路径
        entity.setFileUrl(dy.getString("xbrlurl"));
        String fileName = "";
        // 针对XBRL文件，暂未有固定的fileName字段，需要解析。
        if(StringUtils.isBlank(fileName)){
            // 根据当前环境，返回文件路径
            String path = FileUtils.getRealPath(dy.getString("xbrlurl"));
            fileName = DeliverUtil.extractFileName(path);
        }
        // Unlike the invoice path, no signature is set here, so fileSign stays null for XBRL
        // entities.
        setXbrlFileInfo(dy, entity, fileName);
        return entity;
    }
    /**
     * Final steps of the XBRL path: sets the key, the cleaned name and its extension, and the
     * create time read from the record's createtime field.
     */
    private static void setXbrlFileInfo(DynamicObject dy, FileInfoEntity entity, String fileName) {
        entity.setFileId((Long) dy.getPkValue());
        String resultName = fileName.replaceAll("[\\\\/:*?\"<>|'&]", "");
        entity.setFileName(resultName);
        // 文件类型
        entity.setFileSuffix(FilenameUtils.getExtension(resultName));
        // 文件创建时间
        entity.setFileCreateTime(DateUtils.format(dy.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Returns null when eafc_tax_pdf_url is null or empty, and toInvoiceEntityList then adds no
     * PDF entry. The check uses isEmpty rather than isBlank, so a URL made only of whitespace
     * still produces an entity. The name always comes from the resolved path, because the record
     * has no separate name field for this file.
     */
    private static FileInfoEntity getFileByTaxPdfUrl(DynamicObject dy) {
        String taxPdfUrl = dy.getString("eafc_tax_pdf_url");
        if(StringUtils.isEmpty(taxPdfUrl)){
            return null;
        }
        logger.info("获取到税局数电票PDF地址：{}", taxPdfUrl);
        FileInfoEntity entity = new FileInfoEntity();
        // 文件路径
        entity.setFileUrl(taxPdfUrl);
        String path = FileUtils.getRealPath(taxPdfUrl);
        String fileName = DeliverUtil.extractFileName(path);
        setFileInfo(dy, entity, fileName);
        // The entity is serialized with fastjson only for the log line and is returned unchanged.
        logger.info("最终税务局数电票PDF 文件对象: {}", JSONObject.toJSONString(entity));
        return entity;
    }

    /**
     * Same steps as the PDF getter, applied to eafc_tax_ofd_url.
     */
    private static FileInfoEntity getFileByTaxOfdUrl(DynamicObject dy){
        String taxOfdUrl = dy.getString("eafc_tax_ofd_url");
        if(StringUtils.isEmpty(taxOfdUrl)){
            return null;
        }
        logger.info("获取到税局数电票OFD地址：{}", taxOfdUrl);
        FileInfoEntity entity = new FileInfoEntity();
        // 文件路径
        entity.setFileUrl(taxOfdUrl);
        String path = FileUtils.getRealPath(taxOfdUrl);
        String fileName = DeliverUtil.extractFileName(path);
        setFileInfo(dy, entity, fileName);
        logger.info("最终税局数电票OFD 文件对象: {}", JSONObject.toJSONString(entity));
        return entity;
    }

    /**
     * Same steps as the PDF getter, applied to eafc_tax_xml_url.
     */
    private static FileInfoEntity getFileByTaxXmlUrl(DynamicObject dy){
        String taxXmlUrl = dy.getString("eafc_tax_xml_url");
        if(StringUtils.isEmpty(taxXmlUrl)){
            return null;
        }
        logger.info("获取到税局数电票XML地址：{}", taxXmlUrl);
        FileInfoEntity entity = new FileInfoEntity();
        // 文件路径
        entity.setFileUrl(taxXmlUrl);
        String path = FileUtils.getRealPath(taxXmlUrl);
        String fileName = DeliverUtil.extractFileName(path);
        setFileInfo(dy, entity, fileName);
        logger.info("最终税局数电票XML地址 文件对象: {}", JSONObject.toJSONString(entity));
        return entity;
    }

    /**
     * Builds the main invoice file. file_name is used when it has text; otherwise the name is cut
     * from the resolved download_url path. toInvoiceEntity and toInvoiceEntityList both rely on
     * it, and it never returns null.
     */
    private static FileInfoEntity getFileByDownloadUrl(DynamicObject dy){
        FileInfoEntity entity = new FileInfoEntity();
        // 文件路径
        entity.setFileUrl(dy.getString("download_url"));
        String fileName = dy.getString("file_name");
        if(StringUtils.isBlank(fileName)){
            // 根据当前环境，返回文件路径
            String path = FileUtils.getRealPath(dy.getString("download_url"));
            fileName = DeliverUtil.extractFileName(path);
        }
        setFileInfo(dy, entity, fileName);
        return entity;
    }

    /**
     * Final steps of the invoice paths. Besides the key, the cleaned name and the suffix, it reads
     * the signature from eafc_file_sign, a different field from the eafc_sign that toEntity reads,
     * and cleans it only when it is non-blank. The create time comes from createtime.
     */
    private static void setFileInfo(DynamicObject dy, FileInfoEntity entity, String fileName) {
        entity.setFileId((Long) dy.getPkValue());
        String resultName = fileName.replaceAll("[\\\\/:*?\"<>|'&]", "");
        entity.setFileName(resultName);
        // 文件类型
        entity.setFileSuffix(FilenameUtils.getExtension(resultName));
        String fileSign = dy.getString("eafc_file_sign");
        if (StringUtils.isNotBlank(fileSign)) {
            fileSign = fileSign.replaceAll("[\\\\/:*?\"<>|'&]", "");
        }
        entity.setFileSign(fileSign);
        // 文件创建时间
        entity.setFileCreateTime(DateUtils.format(dy.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Single-entity form of the invoice conversion: it returns only the main file and ignores the
     * tax PDF, OFD and XML URLs.
     */
    public static FileInfoEntity toInvoiceEntity(DynamicObject dy) {
        // 发票文件
        return getFileByDownloadUrl(dy);
    }
}

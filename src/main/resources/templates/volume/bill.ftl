<?xml version="1.0" encoding="UTF-8"?>
<电子文件封装包 xmlns="http://www.saac.gov.cn/standards/ERM/encapsulation">
  <封装包格式描述>基于XML的电子文件封装包</封装包格式描述>
  <被签名对象>
    <封装包类型>原始型</封装包类型>
    <封装包创建时间>${data.eepCreateTime!}</封装包创建时间>
    <封装内容>
      <档号>${data.archiveNum!}</档号>
      <题名>${data.fileSign!}</题名>
      <文件编号>${data.fileCode!}</文件编号>
      <全宗号>${data.arcOrgNumber!}</全宗号>
      <全宗名称>${data.acrOrgName!}</全宗名称>
      <年度>${data.year!}</年度>
      <保管期限>${data.storagePeriod!}</保管期限>
      <分类号>${data.categoryNumber!}</分类号>
      <组合类型>${data.combineType!}</组合类型>
      <电子文件名>${data.fileNames!}</电子文件名>
      <#list data.fileInfoList![] as file>
      <电子文件>
        <序号>${file.fileSeqNo!}</序号>
        <文件名>${file.fileName!}</文件名>
        <相对路径>${file.fileAddress!}</相对路径>
        <大小>${file.fileSize!}</大小>
        <MD5>${file.fileMd5!}</MD5>
      </电子文件>
      </#list>
    </封装内容>
  </被签名对象>
  <电子签名块>
    <电子签名>
      <签名规则>MD5</签名规则>
      <签名时间>${data.eepCreateTime!}</签名时间>
      <签名人>${data.userName!}</签名人>
      <签名结果></签名结果>
    </电子签名>
  </电子签名块>
</电子文件封装包>

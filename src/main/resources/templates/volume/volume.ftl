<?xml version="1.0" encoding="UTF-8"?>
<电子文件封装包 xmlns="http://www.saac.gov.cn/standards/ERM/encapsulation">
  <封装包格式描述>基于XML的电子文件封装包</封装包格式描述>
  <被签名对象>
    <封装包类型>原始型</封装包类型>
    <封装包创建时间>${data.eepCreateTime!}</封装包创建时间>
    <封装内容>
      <档号>${data.archiveNum!}</档号>
      <案卷题名>${data.volumeName!}</案卷题名>
      <全宗号>${data.arcOrgNumber!}</全宗号>
      <全宗名称>${data.acrOrgName!}</全宗名称>
      <年度>${data.year!}</年度>
      <保管期限>${data.storagePeriod!}</保管期限>
      <分类号>${data.categoryNumber!}</分类号>
      <组合类型>${data.combineType!}</组合类型>
      <卷内件数>${data.currentFileCount!}</卷内件数>
      <文件大小>${data.currentFileSize!}</文件大小>
      <#list data.itemEntityList![] as item>
      <卷内文件>
        <档号>${item.archiveNum!}</档号>
        <题名>${item.fileSign!}</题名>
        <相对路径>${item.billRelativeAddress!}</相对路径>
      </卷内文件>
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

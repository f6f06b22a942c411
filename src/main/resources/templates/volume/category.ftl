<?xml version="1.0" encoding="UTF-8"?>
<目录案卷>
  <案卷>
    <档号>${data.archiveNum!}</档号>
    <案卷题名>${data.volumeName!}</案卷题名>
    <全宗名称>${data.acrOrgName!}</全宗名称>
    <年度>${data.year!}</年度>
    <保管期限>${data.storagePeriod!}</保管期限>
    <相对路径>${data.volumeRelativeAddress!}</相对路径>
    <#list data.itemEntityList![] as item>
    <卷内文件>
      <档号>${item.archiveNum!}</档号>
      <题名>${item.fileSign!}</题名>
      <形成日期>${item.createTime!}</形成日期>
      <电子文件名>${item.fileNames!}</电子文件名>
      <相对路径>${item.billRelativeAddress!}</相对路径>
    </卷内文件>
    </#list>
  </案卷>
</目录案卷>

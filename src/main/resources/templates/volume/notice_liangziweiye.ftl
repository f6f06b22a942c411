<?xml version="1.0" encoding="UTF-8"?>
<说明文件>
  <载体编号>${data.carrierNumber!}</载体编号>
  <移交单位>${data.acrOrgName!}</移交单位>
  <接收单位>${data.reciveOrgName!}</接收单位>
  <移交时间>${data.deliverDate!}</移交时间>
  <文件总件数>${data.fileCount!}</文件总件数>
  <本包件数>${data.currentFileCount!}</本包件数>
  <本包大小>${data.currentFileSize!}</本包大小>
  <生成时间>${data.currentTime!}</生成时间>
</说明文件>

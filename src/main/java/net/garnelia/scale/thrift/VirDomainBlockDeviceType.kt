/*
 * Lists block device kinds with fixed integer codes; findByValue returns null for any code outside
 * 0 to 4.
 */
package net.garnelia.scale.thrift

enum class VirDomainBlockDeviceType(val value: Int) {
  IDE_DISK(0),
  SCSI_DISK(1),
  VIRTIO_DISK(2),
  IDE_CDROM(3),
  IDE_FLOPPY(4);

  companion object {
    @JvmStatic
    fun findByValue(value: Int) = when(value) {
      0 -> IDE_DISK
      1 -> SCSI_DISK
      2 -> VIRTIO_DISK
      3 -> IDE_CDROM
      4 -> IDE_FLOPPY
      else -> null
    }
  }
}

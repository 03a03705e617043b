/*
 * Declares the management calls of the service in the Kotlin suspend-function shape seen from
 * Java: each method takes a Continuation last and returns Object, which is either the value itself
 * or the coroutine suspension marker, in which case the value arrives later through the
 * continuation. The type bound on each continuation is the real result type. Every call except
 * NoOp, IsRESTAPIEnabled and SessionCreate takes a session id first. Most resources follow a
 * Create, Read, Update and Delete naming set, and several calls come as a plain and a
 * Cluster-named pair.
 */
package net.garnelia.scale.thrift;

import java.util.List;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

/**
 * A Java caller must pass a Continuation and compare the returned Object with the suspension
 * marker before casting it. Kotlin callers use these methods as ordinary suspend functions.
 */
public interface ScaleService {
    /**
     * Create, Update, Delete and Test for email targets take one target or its id and resume with
     * a Result. Read resumes with a list.
     */
    Object AlertEmailTargetCreate(String sessionId, AlertEmailTarget alertEmailTarget, Continuation<? super Result> continuation);

    Object AlertEmailTargetDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object AlertEmailTargetRead(String sessionId, long since, AlertEmailTargetFilter alertEmailTargetFilter, Continuation<? super List<AlertEmailTarget>> continuation);

    /**
     * Unlike the single-item writes, Replace takes a whole list and resumes with a list of targets
     * rather than a Result. It is the only alert call shaped this way.
     */
    Object AlertEmailTargetReplace(String sessionId, List<AlertEmailTarget> list, Continuation<? super List<AlertEmailTarget>> continuation);

    /**
     * Like Delete, Test names the target by its id string alone and resumes with a Result.
     */
    Object AlertEmailTargetTest(String sessionId, String id, Continuation<? super Result> continuation);

    Object AlertEmailTargetUpdate(String sessionId, AlertEmailTarget alertEmailTarget, Continuation<? super Result> continuation);

    /**
     * Alert instances have only a Read call in this interface, with no create, update or delete.
     */
    Object AlertInstanceRead(String sessionId, long since, AlertInstanceFilter alertInstanceFilter, Continuation<? super List<AlertInstance>> continuation);

    /**
     * SMTP configs have create, read, update and delete calls but no Test, unlike the email and
     * syslog targets.
     */
    Object AlertSMTPConfigCreate(String sessionId, AlertSMTPConfig alertSMTPConfig, Continuation<? super Result> continuation);

    Object AlertSMTPConfigDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object AlertSMTPConfigRead(String sessionId, long since, AlertSMTPConfigFilter alertSMTPConfigFilter, Continuation<? super List<AlertSMTPConfig>> continuation);

    Object AlertSMTPConfigUpdate(String sessionId, AlertSMTPConfig alertSMTPConfig, Continuation<? super Result> continuation);

    /**
     * Syslog targets mirror email targets, Test call included, but they have no Replace.
     */
    Object AlertSyslogTargetCreate(String sessionId, AlertSyslogTarget alertSyslogTarget, Continuation<? super Result> continuation);

    Object AlertSyslogTargetDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object AlertSyslogTargetRead(String sessionId, long since, AlertSyslogTargetFilter alertSyslogTargetFilter, Continuation<? super List<AlertSyslogTarget>> continuation);

    Object AlertSyslogTargetTest(String sessionId, String id, Continuation<? super Result> continuation);

    Object AlertSyslogTargetUpdate(String sessionId, AlertSyslogTarget alertSyslogTarget, Continuation<? super Result> continuation);

    /**
     * Alert tags can be read and updated but not created or deleted through this interface.
     */
    Object AlertTagRead(String sessionId, long since, AlertTagFilter alertTagFilter, Continuation<? super List<AlertTag>> continuation);

    Object AlertTagUpdate(String sessionId, AlertTag alertTag, Continuation<? super Result> continuation);

    /**
     * The authentication calls resume with Unit rather than a Result, so they give the caller no
     * status value to inspect.
     */
    Object AuthenticationHostKeyAccept(String sessionId, List<SSHHostKey> list, Continuation<? super Unit> continuation);

    /**
     * Each host-key and key call has a Cluster-named twin that takes the same parameters.
     */
    Object AuthenticationHostKeyClusterAccept(String sessionId, List<SSHHostKey> list, Continuation<? super Unit> continuation);

    Object AuthenticationHostKeyClusterRead(String sessionId, long since, Continuation<? super List<SSHHostKey>> continuation);

    Object AuthenticationHostKeyClusterRevoke(String sessionId, List<SSHHostKey> list, Continuation<? super Unit> continuation);

    /**
     * Revocation comes in two forms: by a list of keys, or by an ip string and int port pair,
     * which needs no key objects.
     */
    Object AuthenticationHostKeyClusterRevokeByIPAndPort(String sessionId, String ip, int port, Continuation<? super Unit> continuation);

    Object AuthenticationHostKeyRead(String sessionId, long since, Continuation<? super List<SSHHostKey>> continuation);

    Object AuthenticationHostKeyRevoke(String sessionId, List<SSHHostKey> list, Continuation<? super Unit> continuation);

    Object AuthenticationHostKeyRevokeByIPAndPort(String sessionId, String ip, int port, Continuation<? super Unit> continuation);

    /**
     * Unlike the host-key accept calls, which take SSHHostKey objects, this call takes the keys as
     * strings together with an ip and port.
     */
    Object AuthenticationKeyAccept(String sessionId, List<String> list, String ip, int port, Continuation<? super Unit> continuation);

    Object AuthenticationKeyClusterAccept(String sessionId, List<String> list, String ip, int port, Continuation<? super Unit> continuation);

    /**
     * Delete and Generate pick keys by an int keyType rather than by a key value. Read takes the
     * same keyType and resumes with the keys as strings.
     */
    Object AuthenticationKeyClusterDelete(String sessionId, int keyType, Continuation<? super Unit> continuation);

    Object AuthenticationKeyClusterGenerate(String sessionId, int keyType, Continuation<? super Unit> continuation);

    Object AuthenticationKeyClusterRead(String sessionId, long since, int keyType, Continuation<? super List<String>> continuation);

    Object AuthenticationKeyClusterRevoke(String sessionId, List<String> list, Continuation<? super Unit> continuation);

    Object AuthenticationKeyClusterRevokeByIPAndPort(String sessionId, String ip, int port, Continuation<? super Unit> continuation);

    Object AuthenticationKeyDelete(String sessionId, int keyType, Continuation<? super Unit> continuation);

    Object AuthenticationKeyGenerate(String sessionId, int keyType, Continuation<? super Unit> continuation);

    Object AuthenticationKeyRead(String sessionId, long since, int keyType, Continuation<? super List<String>> continuation);

    Object AuthenticationKeyRevoke(String sessionId, List<String> list, Continuation<? super Unit> continuation);

    Object AuthenticationKeyRevokeByIPAndPort(String sessionId, String ip, int port, Continuation<? super Unit> continuation);

    /**
     * The Cluster status call resumes with a list of results, while
     * AuthenticationServerServiceStatus, with the same parameters, resumes with a single result.
     */
    Object AuthenticationServerClusterServiceStatus(String sessionId, SSHServiceStatus sshServiceStatus, Continuation<? super List<SSHServiceStatusResult>> continuation);

    /**
     * Server host keys are read-only here: both the plain and the Cluster read take a since value
     * and resume with a list.
     */
    Object AuthenticationServerHostKeyClusterRead(String sessionId, long since, Continuation<? super List<SSHHostKey>> continuation);

    Object AuthenticationServerHostKeyRead(String sessionId, long since, Continuation<? super List<SSHHostKey>> continuation);

    Object AuthenticationServerServiceStatus(String sessionId, SSHServiceStatus sshServiceStatus, Continuation<? super SSHServiceStatusResult> continuation);

    /**
     * Checked values are read through a filter with no since value. Refresh takes the same filter
     * type and resumes with a Result, not with the values.
     */
    Object CheckedValueRead(String sessionId, CheckedValueFilter checkedValueFilter, Continuation<? super List<CheckedValue>> continuation);

    Object CheckedValueRefresh(String sessionId, CheckedValueFilter checkedValueFilter, Continuation<? super Result> continuation);

    /**
     * Cluster calls mix shapes: Delete takes an id, Read takes a since value and a filter, and
     * Shutdown takes only a force flag, with no cluster id.
     */
    Object ClusterCreate(String sessionId, Cluster cluster, Continuation<? super Result> continuation);

    Object ClusterDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object ClusterRead(String sessionId, long since, ClusterFilter clusterFilter, Continuation<? super List<Cluster>> continuation);

    Object ClusterRegistrationDataRead(String sessionId, long since, ClusterRegistrationDataFilter clusterRegistrationDataFilter, Continuation<? super List<ClusterRegistrationData>> continuation);

    Object ClusterShutdown(String sessionId, boolean force, Continuation<? super Result> continuation);

    Object ClusterUpdate(String sessionId, Cluster cluster, Continuation<? super Result> continuation);

    /**
     * Conditions are read-only here and take a filter with no since value. PollRead accepts the
     * same filter type.
     */
    Object ConditionRead(String sessionId, ConditionFilter conditionFilter, Continuation<? super List<Condition>> continuation);

    Object ConfigKeyCreate(String sessionId, ConfigKey configKey, Continuation<? super Result> continuation);

    /**
     * Unlike most deletes, which take an id string, ConfigKeyDelete takes a whole ConfigKey.
     */
    Object ConfigKeyDelete(String sessionId, ConfigKey configKey, Continuation<? super Result> continuation);

    Object ConfigKeyRead(String sessionId, long since, ConfigKeyFilter configKeyFilter, Continuation<? super List<ConfigKey>> continuation);

    Object ConfigKeyUpdate(String sessionId, ConfigKey configKey, Continuation<? super Result> continuation);

    /**
     * DNS configs follow the full create, read, update and delete set, and the read takes a since
     * value.
     */
    Object DNSConfigCreate(String sessionId, DNSConfig dnsConfig, Continuation<? super Result> continuation);

    Object DNSConfigDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object DNSConfigRead(String sessionId, long since, DNSConfigFilter dnsConfigFilter, Continuation<? super List<DNSConfig>> continuation);

    Object DNSConfigUpdate(String sessionId, DNSConfig dnsConfig, Continuation<? super Result> continuation);

    /**
     * Drives can only be read and updated, and the update takes a dedicated params object instead
     * of a Drive.
     */
    Object DriveRead(String sessionId, DriveFilter driveFilter, Continuation<? super List<Drive>> continuation);

    Object DriveUpdate(String sessionId, DriveUpdateParams driveUpdateParams, Continuation<? super Result> continuation);

    Object EventCreate(String sessionId, Event event, Continuation<? super Result> continuation);

    /**
     * EventDelete names the event by a long rather than by an id string.
     */
    Object EventDelete(String sessionId, long eventId, Continuation<? super Result> continuation);

    Object EventRead(String sessionId, EventFilter eventFilter, Continuation<? super List<Event>> continuation);

    Object EventUpdate(String sessionId, Event event, Continuation<? super Result> continuation);

    /**
     * GPU profiles and GPUs are read-only here, each through its own filter type and with no since
     * value.
     */
    Object GPUProfileRead(String sessionId, GPUProfileFilter gpuProfileFilter, Continuation<? super List<GPUProfile>> continuation);

    Object GPURead(String sessionId, GPUFilter gpuFilter, Continuation<? super List<GPU>> continuation);

    /**
     * ISOs have the full create, read, update and delete set, and the read takes no since value.
     */
    Object ISOCreate(String sessionId, ISO iso, Continuation<? super Result> continuation);

    Object ISODelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object ISORead(String sessionId, ISOFilter isoFilter, Continuation<? super List<ISO>> continuation);

    Object ISOUpdate(String sessionId, ISO iso, Continuation<? super Result> continuation);

    /**
     * Updates are listed through a filter and applied by id. There is no create or delete for
     * them.
     */
    Object IcosUpdateApply(String sessionId, String id, Continuation<? super Result> continuation);

    Object IcosUpdateRead(String sessionId, IcosUpdateFilter icosUpdateFilter, Continuation<? super List<IcosUpdate>> continuation);

    /**
     * Needs no session id and resumes with a boxed Boolean, which a Java caller unboxes only after
     * ruling out the suspension marker.
     */
    Object IsRESTAPIEnabled(Continuation<? super Boolean> continuation);

    Object LogStreamCreate(String sessionId, LogStream logStream, Continuation<? super Result> continuation);

    Object LogStreamDelete(String sessionId, String id, Continuation<? super Result> continuation);

    /**
     * LogStreamRead takes only the session id, with neither a filter nor a since value.
     */
    Object LogStreamRead(String sessionId, Continuation<? super List<LogStream>> continuation);

    Object LogStreamUpdate(String sessionId, LogStream logStream, Continuation<? super Result> continuation);

    /**
     * Monitoring configs follow the create, read, update and delete set, and the read takes a
     * filter with no since value.
     */
    Object MonitoringConfigCreate(String sessionId, MonitoringConfig monitoringConfig, Continuation<? super Result> continuation);

    Object MonitoringConfigDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object MonitoringConfigRead(String sessionId, MonitoringConfigFilter monitoringConfigFilter, Continuation<? super List<MonitoringConfig>> continuation);

    Object MonitoringConfigUpdate(String sessionId, MonitoringConfig monitoringConfig, Continuation<? super Result> continuation);

    /**
     * Takes nothing but the continuation and resumes with Unit.
     */
    Object NoOp(Continuation<? super Unit> continuation);

    /**
     * Changes one node's certificate by node id and certificate string, without sending a whole
     * Node.
     */
    Object NodeCertificateUpdate(String sessionId, String nodeId, String certificate, Continuation<? super Result> continuation);

    /**
     * Only NodeCreate carries a force flag beside the Node; NodeUpdate takes the Node alone.
     */
    Object NodeCreate(String sessionId, Node node, boolean force, Continuation<? super Result> continuation);

    Object NodeDelete(String sessionId, String id, Continuation<? super Result> continuation);

    /**
     * Sets a desired disposition by node id, again without a full Node object.
     */
    Object NodeDesiredDispositionUpdate(String sessionId, String nodeId, NodeDisposition nodeDisposition, Continuation<? super Result> continuation);

    Object NodeRead(String sessionId, long since, NodeFilter nodeFilter, Continuation<? super List<Node>> continuation);

    Object NodeShutdown(String sessionId, String id, Continuation<? super Result> continuation);

    Object NodeUpdate(String sessionId, Node node, Continuation<? super Result> continuation);

    /**
     * NodeVMExclusion and NodeVMExclusionStop both take a whole Node rather than a node id and
     * resume with a Result.
     */
    Object NodeVMExclusion(String sessionId, Node node, Continuation<? super Result> continuation);

    Object NodeVMExclusionStop(String sessionId, Node node, Continuation<? super Result> continuation);

    /**
     * Tunnels are added from an SSHTunnel object but removed by ip and port, or for a whole ip
     * with RemoveAll, so removal needs no tunnel object.
     */
    Object OnDemandSSHTunnelAdd(String sessionId, SSHTunnel sshTunnel, Continuation<? super Unit> continuation);

    Object OnDemandSSHTunnelClusterAdd(String sessionId, SSHTunnel sshTunnel, Continuation<? super Unit> continuation);

    Object OnDemandSSHTunnelClusterRemove(String sessionId, String ip, int port, Continuation<? super Unit> continuation);

    Object OnDemandSSHTunnelClusterRemoveAll(String sessionId, String ip, Continuation<? super Unit> continuation);

    /**
     * The Cluster info read resumes with a list of tunnel results, while
     * OnDemandSSHTunnelInfoRead, with the same parameters, resumes with a single result.
     */
    Object OnDemandSSHTunnelInfoClusterRead(String sessionId, long since, String ip, int port, Continuation<? super List<SSHTunnelResult>> continuation);

    Object OnDemandSSHTunnelInfoRead(String sessionId, long since, String ip, int port, Continuation<? super SSHTunnelResult> continuation);

    Object OnDemandSSHTunnelRemove(String sessionId, String ip, int port, Continuation<? super Unit> continuation);

    Object OnDemandSSHTunnelRemoveAll(String sessionId, String ip, Continuation<? super Unit> continuation);

    /**
     * Permission descriptions are read-only and take a filter with no since value.
     */
    Object PermissionDescriptionRead(String sessionId, PermissionFilter permissionFilter, Continuation<? super List<PermissionDescription>> continuation);

    /**
     * Combines a since value with timeline, condition and task-tag filters in a single call and
     * resumes with one PollData. TimelineRead, ConditionRead and TaskTagStatusRead use the same
     * three filter types.
     */
    Object PollRead(String sessionId, long since, TimelineFilter timelineFilter, ConditionFilter conditionFilter, TaskTagFilter taskTagFilter, Continuation<? super PollData> continuation);

    /**
     * Registrations have the full create, read, update and delete set. ClusterRegistrationDataRead
     * reads a separate type.
     */
    Object RegistrationCreate(String sessionId, Registration registration, Continuation<? super Result> continuation);

    Object RegistrationDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object RegistrationRead(String sessionId, long since, RegistrationFilter registrationFilter, Continuation<? super List<Registration>> continuation);

    Object RegistrationUpdate(String sessionId, Registration registration, Continuation<? super Result> continuation);

    /**
     * Remote cluster connections also have Incoming create and delete calls, which take the same
     * argument types as the plain ones.
     */
    Object RemoteClusterConnectionCreate(String sessionId, RemoteClusterConnection remoteClusterConnection, Continuation<? super Result> continuation);

    Object RemoteClusterConnectionDelete(String sessionId, String id, Continuation<? super Result> continuation);

    /**
     * Takes only the session id and resumes with a heartbeat result type of its own.
     */
    Object RemoteClusterConnectionHeartBeat(String sessionId, Continuation<? super RemoteClusterConnectionHeartBeatResult> continuation);

    Object RemoteClusterConnectionIncomingCreate(String sessionId, RemoteClusterConnection remoteClusterConnection, Continuation<? super Result> continuation);

    Object RemoteClusterConnectionIncomingDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object RemoteClusterConnectionRead(String sessionId, long since, RemoteClusterConnectionFilter remoteClusterConnectionFilter, Continuation<? super List<RemoteClusterConnection>> continuation);

    /**
     * Secure ports are added and removed under a connection id, and the delete takes the full port
     * object rather than an id.
     */
    Object RemoteClusterConnectionSecurePortCreate(String sessionId, String connectionId, RemoteClusterConnectionSecurePort remoteClusterConnectionSecurePort, Continuation<? super Result> continuation);

    Object RemoteClusterConnectionSecurePortDelete(String sessionId, String connectionId, RemoteClusterConnectionSecurePort remoteClusterConnectionSecurePort, Continuation<? super Result> continuation);

    Object RemoteClusterConnectionUpdate(String sessionId, RemoteClusterConnection remoteClusterConnection, Continuation<? super Result> continuation);

    /**
     * Roles follow the create, read, update and delete set, and the read takes no since value.
     */
    Object RoleCreate(String sessionId, Role role, Continuation<? super Result> continuation);

    Object RoleDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object RoleRead(String sessionId, RoleFilter roleFilter, Continuation<? super List<Role>> continuation);

    Object RoleUpdate(String sessionId, Role role, Continuation<? super Result> continuation);

    Object SessionCreate(Session session, Continuation<? super Result> continuation);

    /**
     * SessionDelete takes two ids: the sessionId that the other calls also take, and the id of the
     * session to remove.
     */
    Object SessionDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object SessionRead(String sessionId, SessionFilter sessionFilter, Continuation<? super List<Session>> continuation);

    Object SessionUpdate(String sessionId, Session session, Continuation<? super Result> continuation);

    /**
     * History resumes with a list of StateHistory, while StateMachineRead, with the same filter,
     * resumes with a single StateMachine.
     */
    Object StateMachineHistoryRead(String sessionId, StateMachineFilter stateMachineFilter, Continuation<? super List<StateHistory>> continuation);

    Object StateMachineRead(String sessionId, StateMachineFilter stateMachineFilter, Continuation<? super StateMachine> continuation);

    Object StateRead(String sessionId, StateFilter stateFilter, Continuation<? super List<State>> continuation);

    /**
     * Task statuses are read-only through a filter. Task tag statuses can also be deleted.
     */
    Object TaskStatusRead(String sessionId, TaskFilter taskFilter, Continuation<? super List<TaskStatus>> continuation);

    /**
     * Unlike most deletes here, this one resumes with Unit instead of a Result.
     */
    Object TaskTagStatusDelete(String sessionId, String id, Continuation<? super Unit> continuation);

    Object TaskTagStatusRead(String sessionId, TaskTagFilter taskTagFilter, Continuation<? super List<TaskTagStatus>> continuation);

    /**
     * Time sources follow the create, read, update and delete set, and the read takes a since
     * value.
     */
    Object TimeSourceCreate(String sessionId, TimeSource timeSource, Continuation<? super Result> continuation);

    Object TimeSourceDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object TimeSourceRead(String sessionId, long since, TimeSourceFilter timeSourceFilter, Continuation<? super List<TimeSource>> continuation);

    Object TimeSourceUpdate(String sessionId, TimeSource timeSource, Continuation<? super Result> continuation);

    Object TimeZoneCreate(String sessionId, TimeZone timeZone, Continuation<? super Result> continuation);

    Object TimeZoneDelete(String sessionId, String id, Continuation<? super Result> continuation);

    /**
     * TimeZoneList takes neither a filter nor a since value, unlike TimeZoneRead. Both resume with
     * a list of TimeZone.
     */
    Object TimeZoneList(String sessionId, Continuation<? super List<TimeZone>> continuation);

    Object TimeZoneRead(String sessionId, long since, TimeZoneFilter timeZoneFilter, Continuation<? super List<TimeZone>> continuation);

    Object TimeZoneUpdate(String sessionId, TimeZone timeZone, Continuation<? super Result> continuation);

    /**
     * Timelines are read-only here, through the same filter type that PollRead accepts.
     */
    Object TimelineRead(String sessionId, TimelineFilter timelineFilter, Continuation<? super List<TimelineData>> continuation);

    /**
     * Users follow the create, read, update and delete set, plus the password, permission and
     * session calls below.
     */
    Object UserCreate(String sessionId, User user, Continuation<? super Result> continuation);

    Object UserDelete(String sessionId, String id, Continuation<? super Result> continuation);

    /**
     * Takes the user id and the old and new passwords as separate strings, without a User object.
     */
    Object UserPasswordUpdate(String sessionId, String userId, String oldPassword, String newPassword, Continuation<? super Result> continuation);

    /**
     * Resumes with the permissions of the given user id.
     */
    Object UserPermissionRead(String sessionId, String userId, Continuation<? super List<Permission>> continuation);

    Object UserRead(String sessionId, UserFilter userFilter, Continuation<? super List<User>> continuation);

    /**
     * Removes sessions by user id rather than by session id and carries a force flag.
     */
    Object UserSessionDelete(String sessionId, String userId, boolean force, Continuation<? super Result> continuation);

    Object UserUpdate(String sessionId, User user, Continuation<? super Result> continuation);

    /**
     * VSDs are read through a filter with no since value. The snapshot diff is read by id.
     */
    Object VSDRead(String sessionId, VSDFilter vsdFilter, Continuation<? super List<VSD>> continuation);

    /**
     * Takes an id with start and end longs and resumes with a list of block intervals.
     */
    Object VSDSnapDiffRead(String sessionId, String id, long start, long end, Continuation<? super List<VSDBlockInterval>> continuation);

    /**
     * Sends a whole list of action descriptions in one call and resumes with a single Result for
     * all of them.
     */
    Object VirDomainAction(String sessionId, List<VirDomainActionDescription> list, Continuation<? super Result> continuation);

    Object VirDomainBlockDeviceCreate(String sessionId, VirDomainBlockDevice virDomainBlockDevice, Continuation<? super Result> continuation);

    Object VirDomainBlockDeviceDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object VirDomainBlockDeviceRead(String sessionId, long since, VirDomainBlockDeviceFilter virDomainBlockDeviceFilter, Continuation<? super List<VirDomainBlockDevice>> continuation);

    Object VirDomainBlockDeviceUpdate(String sessionId, VirDomainBlockDevice virDomainBlockDevice, Continuation<? super Result> continuation);

    /**
     * Clone copies from a source id, while CloneSnapshot also takes a snapshot id. Both carry the
     * VirDomain to create.
     */
    Object VirDomainClone(String sessionId, String sourceId, VirDomain virDomain, Continuation<? super Result> continuation);

    Object VirDomainCloneSnapshot(String sessionId, String sourceId, String snapshotId, VirDomain virDomain, Continuation<? super Result> continuation);

    /**
     * Create takes a separate options object beside the VirDomain.
     */
    Object VirDomainCreate(String sessionId, VirDomain virDomain, VirDomainCreateOptions virDomainCreateOptions, Continuation<? super Result> continuation);

    Object VirDomainDelete(String sessionId, String id, Continuation<? super Result> continuation);

    /**
     * Export takes a target, a source id, a snapshot id and a VirDomain in that order.
     */
    Object VirDomainExport(String sessionId, VirDomainExportTarget virDomainExportTarget, String sourceId, String snapshotId, VirDomain virDomain, Continuation<? super Result> continuation);

    /**
     * Import takes a source object and the VirDomain to create.
     */
    Object VirDomainImport(String sessionId, VirDomainImportSource virDomainImportSource, VirDomain virDomain, Continuation<? super Result> continuation);

    /**
     * Net devices follow the same create, read, update and delete shape as block devices, with a
     * since value on read.
     */
    Object VirDomainNetDeviceCreate(String sessionId, VirDomainNetDevice virDomainNetDevice, Continuation<? super Result> continuation);

    Object VirDomainNetDeviceDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object VirDomainNetDeviceRead(String sessionId, long since, VirDomainNetDeviceFilter virDomainNetDeviceFilter, Continuation<? super List<VirDomainNetDevice>> continuation);

    Object VirDomainNetDeviceUpdate(String sessionId, VirDomainNetDevice virDomainNetDevice, Continuation<? super Result> continuation);

    Object VirDomainRead(String sessionId, long since, VirDomainFilter virDomainFilter, Continuation<? super List<VirDomain>> continuation);

    /**
     * Takes the same parameters as VirDomainRead but resumes with a list of strings instead of
     * VirDomain objects.
     */
    Object VirDomainReadLibVirtXML(String sessionId, long since, VirDomainFilter virDomainFilter, Continuation<? super List<String>> continuation);

    /**
     * Replications have the full create, read, update and delete set, plus separate target calls
     * below.
     */
    Object VirDomainReplicationCreate(String sessionId, VirDomainReplication virDomainReplication, Continuation<? super Result> continuation);

    Object VirDomainReplicationDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object VirDomainReplicationRead(String sessionId, long since, VirDomainReplicationFilter virDomainReplicationFilter, Continuation<? super List<VirDomainReplication>> continuation);

    /**
     * Target creation takes both a VirDomainReplication and a VirDomain.
     */
    Object VirDomainReplicationTargetCreate(String sessionId, VirDomainReplication virDomainReplication, VirDomain virDomain, Continuation<? super Result> continuation);

    Object VirDomainReplicationTargetReadSnapshotListInfo(String sessionId, long since, VirDomainFilter virDomainFilter, Continuation<? super List<VirDomainReplicationSnapshotListInfo>> continuation);

    /**
     * The target update takes a snapshot update object rather than a VirDomainReplication.
     */
    Object VirDomainReplicationTargetUpdate(String sessionId, VirDomainReplicationSnapshotUpdate virDomainReplicationSnapshotUpdate, Continuation<? super Result> continuation);

    Object VirDomainReplicationUpdate(String sessionId, VirDomainReplication virDomainReplication, Continuation<? super Result> continuation);

    /**
     * Takes a block device, a VSD snapshot and an options object together and resumes with a
     * Result.
     */
    Object VirDomainSnapshotBlockDeviceCreate(String sessionId, VirDomainBlockDevice virDomainBlockDevice, VirDomainVSDSnapshot virDomainVSDSnapshot, VirDomainSnapshotBlockDeviceCreateOptions virDomainSnapshotBlockDeviceCreateOptions, Continuation<? super Result> continuation);

    /**
     * Takes a snapshot id, a long block size and three boolean flags, and resumes with a list of
     * strings.
     */
    Object VirDomainSnapshotChecksum(String sessionId, String snapshotId, long blockSize, boolean fullScan, boolean perBlock, boolean wait, Continuation<? super List<String>> continuation);

    /**
     * It takes a whole VirDomainSnapshot; deletes and reads use an id or a filter instead.
     */
    Object VirDomainSnapshotCreate2(String sessionId, VirDomainSnapshot virDomainSnapshot, Continuation<? super Result> continuation);

    Object VirDomainSnapshotDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object VirDomainSnapshotRead(String sessionId, long since, VirDomainSnapshotFilter virDomainSnapshotFilter, Continuation<? super List<VirDomainSnapshot>> continuation);

    /**
     * Snapshot schedules follow the create, read, update and delete set, and the read takes a
     * since value.
     */
    Object VirDomainSnapshotScheduleCreate(String sessionId, VirDomainSnapshotSchedule virDomainSnapshotSchedule, Continuation<? super Result> continuation);

    Object VirDomainSnapshotScheduleDelete(String sessionId, String id, Continuation<? super Result> continuation);

    Object VirDomainSnapshotScheduleRead(String sessionId, long since, VirDomainSnapshotScheduleFilter virDomainSnapshotScheduleFilter, Continuation<? super List<VirDomainSnapshotSchedule>> continuation);

    Object VirDomainSnapshotScheduleUpdate(String sessionId, VirDomainSnapshotSchedule virDomainSnapshotSchedule, Continuation<? super Result> continuation);

    /**
     * Stats are read-only, with a since value and a filter.
     */
    Object VirDomainStatsRead(String sessionId, long since, VirDomainStatsFilter virDomainStatsFilter, Continuation<? super List<VirDomainStats>> continuation);

    /**
     * The CPU-type and machine-type reads take only the session id and resume with lists of
     * strings.
     */
    Object VirDomainSupportedCPUTypesRead(String sessionId, Continuation<? super List<String>> continuation);

    Object VirDomainSupportedMachineTypesRead(String sessionId, Continuation<? super List<String>> continuation);

    /**
     * Supported OS entries are read with a since value and a filter, and resume as objects rather
     * than strings.
     */
    Object VirDomainSupportedOSRead(String sessionId, long since, VirDomainSupportedOSFilter virDomainSupportedOSFilter, Continuation<? super List<VirDomainSupportedOS>> continuation);

    Object VirDomainUpdate(String sessionId, VirDomain virDomain, Continuation<? super Result> continuation);

    /**
     * The replication config can be read and updated only, and the read takes a since value but no
     * filter.
     */
    Object VirtReplicationConfigRead(String sessionId, long since, Continuation<? super List<VirtReplicationConfig>> continuation);

    Object VirtReplicationConfigUpdate(String sessionId, VirtReplicationConfig virtReplicationConfig, Continuation<? super Result> continuation);
}

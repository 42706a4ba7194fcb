/*
 * Wraps the smbj client to reach an SMB server, log in, enumerate disk shares over the srvsvc RPC
 * pipe, and list, test, open or create remote files. open builds a client with the given socket
 * factory and timeouts and returns a Link that owns both the client and its connection.
 * Link.authenticate yields a Session; shares and disk use it to reach shares, and the resulting
 * DiskShare feeds the listing and file methods. Link can also read the server's NetBIOS name from
 * an NTLM challenge without logging in.
 */
package com.cymerel.app.core

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ImpersonationLevel
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.mssmb2.messages.SMB2SessionSetup
import com.hierynomus.ntlm.av.AvId
import com.hierynomus.ntlm.av.AvPairString
import com.hierynomus.ntlm.messages.NtlmChallenge
import com.hierynomus.protocol.commons.buffer.Buffer
import com.hierynomus.protocol.commons.buffer.Endian
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.auth.NtlmAuthenticator
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import com.hierynomus.smbj.share.PipeShare
import com.hierynomus.spnego.NegTokenTarg
import com.rapid7.client.dcerpc.Interface
import com.rapid7.client.dcerpc.mssrvs.ServerService
import com.rapid7.client.dcerpc.transport.RPCTransport
import java.io.Closeable
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

class SmbEngine {
    /**
     * Builds one SMBClient per call, using the same value for the request and socket timeouts,
     * with signing not required and a 256 * 1024 = 262144 byte buffer.
     */
    fun open(target: Target, factory: SocketFactory = TimedSockets(), timeoutSeconds: Long = 15): Link {
        val client =
            SMBClient(
                SmbConfig.builder()
                    .withSocketFactory(factory)
                    .withTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .withSoTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .withSigningRequired(false)
                    .withBufferSize(256 * 1024)
                    .build(),
            )
        // If connect throws, the new client is closed before rethrowing, so a failed open leaves
        // nothing open. On success the Link takes ownership of the client.
        val connection = try{client.connect(target.host, target.port)}catch(error:Throwable){client.close();throw error}
        return Link(client, connection)
    }

    /**
     * Returns true as soon as one share lists target.path under an anonymous login. With an empty
     * target.share, only the first three names from shares are tried. Any failure on a share
     * counts as false for that share, but errors from the login itself propagate. use closes the
     * session in every case.
     */
    fun anonymousAccess(link: Link, target: Target): Boolean =
        link.authenticate(Credentials.anonymous()).use { session ->
            val shares = if (target.share.isNotEmpty()) listOf(target.share) else shares(session).take(3)
            shares.any { runCatching { disk(session, it).use { share -> list(share, target.path) }; true }.getOrDefault(false) }
        }

    /**
     * Opens the srvsvc pipe on IPC$, binds DCE/RPC over it and asks the server for its level-1
     * share list.
     */
    fun shares(session: Session): List<String> =
        (session.connectShare("IPC$") as PipeShare).use { pipe ->
            val handle = pipe.open(
                "srvsvc",
                SMB2ImpersonationLevel.Impersonation,
                setOf(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE),
                null,
                setOf(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                SMB2CreateDisposition.FILE_OPEN,
                null,
            )
            handle.use {
                val transport = object : RPCTransport() {
                    override fun transact(packetOut: ByteArray, packetIn: ByteArray): Int = handle.transact(packetOut, packetIn)
                    override fun read(packetIn: ByteArray): Int = handle.read(packetIn)
                    // A pipe write may accept fewer bytes than asked, so the remainder is resent
                    // from the current offset. For example, a 10-byte packet taken as 6 then 4
                    // bytes ends with written = 10. check throws on a zero count instead of
                    // looping forever.
                    override fun write(packetOut: ByteArray) {
                        var written = 0
                        while (written < packetOut.size) {
                            val chunk = handle.write(packetOut, written, packetOut.size - written)
                            check(chunk > 0)
                            written += chunk
                        }
                    }
                }
                // The bind must come before any ServerService call on this transport.
                transport.bind(Interface.SRVSVC_V3_0, Interface.NDR_32BIT_V2)
                // Keeps entries whose low 16 type bits are 0, which are disk trees, and ignores
                // high flag bits. Type 0x80000000 masks to 0 and stays. IPC$ is also dropped by
                // name, ignoring case.
                ServerService(transport).shares1
                    .filter { (it.type and 0xffff) == 0 && !it.netName.equals("IPC$", true) }
                    .map { it.netName }
                    .sortedWith(naturalNames)
            }
        }

    /**
     * Fails with an error when the connected share is not a DiskShare.
     */
    fun disk(session: Session, name: String): DiskShare = session.connectShare(name) as? DiskShare ?: error("不是磁盘共享")

    /**
     * Unlike list, this reads records through the directory iterator, so the caller can stop
     * early. checkBudget aborts the scan by throwing. The kept entries are passed to
     * folderPreviewCandidates.
     */
    fun previewEntries(share: DiskShare, path: String, checkBudget: () -> Unit): List<Entry> =
        share.openDirectory(
            remotePath(path),
            setOf(AccessMask.FILE_LIST_DIRECTORY),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            null,
        ).use { directory ->
            buildList {
                val iterator = directory.iterator()
                var scanned = 0
                // At most 200 directory records are read, the budget is checked before each one
                while (scanned < 200) {
                    checkBudget()
                    // hasNext runs after the budget check because it may need another round trip
                    // to fetch the next batch.
                    if (!iterator.hasNext()) break
                    val item = iterator.next()
                    // scanned counts every record, including . and .., so the cap limits server
                    // reads, not returned entries.
                    scanned++
                    if (item.fileName != "." && item.fileName != "..") {
                        // An item is a directory when bit 0x10, FILE_ATTRIBUTE_DIRECTORY, is set.
                        // Size comes from endOfFile, and time is the last write time in epoch
                        // milliseconds.
                        add(
                            Entry(
                                item.fileName,
                                item.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L,
                                item.endOfFile,
                                item.lastWriteTime.toEpochMillis(),
                            ),
                        )
                    }
                }
            }.folderPreviewCandidates()
        }

    // STATUS_NO_SUCH_FILE counts as "does not exist"
    private fun absentAware(block: () -> Boolean): Boolean =
        try {
            block()
        } catch (error: SMBApiException) {
            // Other SMB errors, such as access denied, are rethrown, so callers can tell absence
            // from failure.
            if (error.statusCode == NtStatus.STATUS_NO_SUCH_FILE.value) false else throw error
        }

    fun fileExists(share: DiskShare, path: String): Boolean =
        absentAware { share.fileExists(remotePath(path)) }

    fun folderExists(share: DiskShare, path: String): Boolean =
        absentAware { share.folderExists(remotePath(path)) }

    /**
     * Reads the whole directory in one call and drops . and .. entries. Directories sort first
     * because true outranks false in a descending order, then names follow naturalNames. For
     * example, b.txt, Docs, a.txt come back with Docs first.
     */
    fun list(share: DiskShare, path: String): List<Entry> =
        share.list(remotePath(path))
            .filter { it.fileName != "." && it.fileName != ".." }
            .map {
                Entry(
                    it.fileName,
                    it.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L,
                    it.endOfFile,
                    it.lastWriteTime.toEpochMillis(),
                )
            }
            .sortedWith(compareByDescending<Entry> { it.directory }.thenComparator { a, b -> naturalNames.compare(a.name, b.name) })

    /**
     * FILE_OPEN fails when the file is absent, and FILE_NON_DIRECTORY_FILE makes a directory path
     * fail. While this handle is open, other opens may read but not write or delete the file.
     */
    fun read(share: DiskShare, path: String): File = share.openFile(
        remotePath(path),
        setOf(AccessMask.GENERIC_READ),
        null,
        setOf(SMB2ShareAccess.FILE_SHARE_READ),
        SMB2CreateDisposition.FILE_OPEN,
        setOf(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
    )

    /**
     * FILE_CREATE fails if the path already exists, so nothing is overwritten. Empty share access
     * blocks any other open while this handle lives. DELETE access lets the caller remove the file
     * through this handle.
     */
    fun createTemp(share: DiskShare, path: String): File = share.openFile(
        remotePath(path),
        setOf(AccessMask.GENERIC_WRITE, AccessMask.GENERIC_READ, AccessMask.DELETE),
        setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL),
        emptySet(),
        SMB2CreateDisposition.FILE_CREATE,
        setOf(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
    )

    /**
     * guid and dialect are read again from the negotiated connection context on each access.
     */
    class Link(private val client: SMBClient, val connection: Connection) : Closeable {
        val guid: String get() = connection.connectionContext.serverGuid.toString()
        val dialect: String get() = connection.connectionContext.negotiatedProtocol.dialect.toString()

        // Reads the server's NetBIOS computer name from the NTLM challenge without logging in
        fun probeName(): String? = runCatching {
            // Sends a SESSION_SETUP carrying an NTLM negotiate token with an empty user and
            // password straight on the connection, then parses the challenge. runCatching turns
            // any failure, including the 3-second wait running out, into null.
            val context = connection.connectionContext
            val authenticator = NtlmAuthenticator().apply { init(SmbConfig.createDefaultConfig()) }
            val nego = authenticator.authenticate(AuthenticationContext("", CharArray(0), ""), ByteArray(0), context).negToken
            val token = Buffer.PlainBuffer(Endian.LE).also(nego::write)
            val session = SMB2SessionSetup(
                context.negotiatedProtocol.dialect,
                setOf(SMB2SessionSetup.SMB2SecurityMode.SMB2_NEGOTIATE_SIGNING_REQUIRED),
                context.clientCapabilities,
            ).apply { securityBuffer = token.compactData }
            val response = connection.send<SMB2SessionSetup>(session).get(3, TimeUnit.SECONDS)
            // STATUS_MORE_PROCESSING_REQUIRED carries the challenge
            if (response.header.statusCode != NtStatus.STATUS_MORE_PROCESSING_REQUIRED.value) return null
            // The name comes from the target info's MsvAvNbComputerName pair. It is trimmed and
            // kept only if it has 1 to 255 characters and no control characters.
            val challenge = NtlmChallenge()
            // The response buffer is a SPNEGO NegTokenTarg whose responseToken holds the
            // little-endian NTLM challenge.
            challenge.read(Buffer.PlainBuffer(NegTokenTarg().read(response.securityBuffer).responseToken, Endian.LE))
            (challenge.targetInfo?.getAvPair(AvId.MsvAvNbComputerName) as? AvPairString)?.value?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 255 && it.none(Char::isISOControl) }
        }.getOrNull()

        fun authenticate(credentials: Credentials, expectedGuid: String = ""): Session {
            // A non-empty expectedGuid that differs from the current server GUID stops the login
            // before any credentials are sent.
            if (expectedGuid.isNotEmpty() && expectedGuid != guid) error("GUID_CHANGED")
            if (credentials.anonymous) {
                // Anonymous login is refused when the server requires signing.
                if (connection.connectionContext.isServerRequiresSigning) error("服务器要求签名，请使用账户登录")
                return connection.authenticate(AuthenticationContext.anonymous())
            }
            require(credentials.username.isNotBlank()) { "请输入用户名" }
            val password = credentials.password.toCharArray()
            // An explicit domain wins. Otherwise a username such as corp\alice is split at its
            // first backslash into domain corp and user alice. With domain X, it gives domain X
            // and user alice.
            val domain = credentials.domain.takeIf { it.isNotEmpty() } ?: if ("\\" in credentials.username) credentials.username.substringBefore("\\") else ""
            val user = if ("\\" in credentials.username) credentials.username.substringAfter("\\") else credentials.username
            return try {
                val authentication = connection.authenticate(AuthenticationContext(user, password, domain))
                // A server may accept unverified credentials as guest or anonymous. Such a session
                // is closed and rejected, so a returned session is neither.
                if (authentication.isAnonymous || authentication.isGuest) {
                    runCatching { authentication.close() }
                    error("服务器未验证此账户，请检查账户信息")
                }
                authentication
            } finally {
                // The password char copy is zeroed in finally whether login succeeds or throws.
                password.fill('\u0000')
            }
        }

        override fun close() {
            // Errors from closing the connection are swallowed so that the client still gets
            // closed.
            runCatching { connection.close(true) }
            client.close()
        }
    }
}

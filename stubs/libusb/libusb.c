/*
 * Stand-in for libusb-1.0 (the native library com.pelderen.lib.usb.LibUsb binds through JNA), for machines
 * without USB devices. It exports the 22 functions LibUsb declares, with libusb's signatures and return
 * codes, and presents two plugged-in devices:
 *  - an embKernel board, 0483:ABCD: vendor interfaces (class 0xFF) 0 logger (subclass 0x65), 1 comm (0x66)
 *    and 2 trace (0x67), each with bulk OUT 0x01+n and bulk IN 0x81+n. A claimed interface's endpoints
 *    carry bytes to and from a TCP connection to 127.0.0.1 (logger 53001, comm 53002, trace 53000).
 *  - an STM32 in DFU mode, 0483:DF11: DFU 1.1a with ST's DfuSe commands (set address 0x21, erase 0x41,
 *    read unprotect 0x92), a 256 KB flash image at 0x08000000 in 2 KB pages, and the DFU state machine.
 * Real boards need the real libusb-1.0 at the same classpath resource.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <unistd.h>

#define API __attribute__((visibility("default")))

enum {
	LIBUSB_SUCCESS = 0, LIBUSB_ERROR_IO = -1, LIBUSB_ERROR_INVALID_PARAM = -2, LIBUSB_ERROR_ACCESS = -3,
	LIBUSB_ERROR_NO_DEVICE = -4, LIBUSB_ERROR_NOT_FOUND = -5, LIBUSB_ERROR_BUSY = -6, LIBUSB_ERROR_TIMEOUT = -7,
	LIBUSB_ERROR_OVERFLOW = -8, LIBUSB_ERROR_PIPE = -9, LIBUSB_ERROR_INTERRUPTED = -10,
	LIBUSB_ERROR_NO_MEM = -11, LIBUSB_ERROR_NOT_SUPPORTED = -12, LIBUSB_ERROR_OTHER = -99
};

/* The public structures, laid out as in libusb.h. */
struct libusb_version {
	uint16_t major, minor, micro, nano;
	const char *rc;
	const char *describe;
};

struct libusb_device_descriptor {
	uint8_t bLength, bDescriptorType;
	uint16_t bcdUSB;
	uint8_t bDeviceClass, bDeviceSubClass, bDeviceProtocol, bMaxPacketSize0;
	uint16_t idVendor, idProduct, bcdDevice;
	uint8_t iManufacturer, iProduct, iSerialNumber, bNumConfigurations;
};

struct libusb_endpoint_descriptor {
	uint8_t bLength, bDescriptorType, bEndpointAddress, bmAttributes;
	uint16_t wMaxPacketSize;
	uint8_t bInterval, bRefresh, bSynchAddress;
	const unsigned char *extra;
	int extra_length;
};

struct libusb_interface_descriptor {
	uint8_t bLength, bDescriptorType, bInterfaceNumber, bAlternateSetting, bNumEndpoints;
	uint8_t bInterfaceClass, bInterfaceSubClass, bInterfaceProtocol, iInterface;
	const struct libusb_endpoint_descriptor *endpoint;
	const unsigned char *extra;
	int extra_length;
};

struct libusb_interface {
	const struct libusb_interface_descriptor *altsetting;
	int num_altsetting;
};

struct libusb_config_descriptor {
	uint8_t bLength, bDescriptorType;
	uint16_t wTotalLength;
	uint8_t bNumInterfaces, bConfigurationValue, iConfiguration, bmAttributes, MaxPower;
	const struct libusb_interface *interface;
	const unsigned char *extra;
	int extra_length;
};

/* The devices: their descriptors as they travel on the bus. */
#define MAX_IFACES 3
#define BOARD_IFACE(n, sub) \
	9, 4, n, 0, 2, 0xFF, sub, 0, 4 + n, \
	7, 5, 0x01 + n, 0x02, 64, 0, 0, \
	7, 5, 0x81 + n, 0x02, 64, 0, 0

static const uint8_t board_dev[18] = { 18, 1, 0x00, 0x02, 0, 0, 0, 64, 0x83, 0x04, 0xCD, 0xAB, 0x00, 0x01, 1, 2, 3, 1 };
static const uint8_t board_cfg[78] = {
	9, 2, 78, 0, 3, 1, 0, 0x80, 50,
	BOARD_IFACE(0, 0x65), BOARD_IFACE(1, 0x66), BOARD_IFACE(2, 0x67)
};
static const char *const board_str[] = { "embKernel", "embKernel board", "EMB000001", "Logger", "Comm", "Trace" };
static const uint16_t board_ports[MAX_IFACES] = { 53001, 53002, 53000 };

#define DFU_XFER 2048
#define FLASH_BASE 0x08000000u
#define FLASH_SIZE (256 * 1024)
#define FLASH_PAGE 2048
static const uint8_t dfu_dev[18] = { 18, 1, 0x00, 0x02, 0, 0, 0, 64, 0x83, 0x04, 0x11, 0xDF, 0x00, 0x22, 1, 2, 3, 1 };
static const uint8_t dfu_cfg[27] = {
	9, 2, 27, 0, 1, 1, 0, 0xC0, 50,
	9, 4, 0, 0, 0, 0xFE, 0x01, 0x02, 4,
	9, 0x21, 0x0B, 0xFF, 0x00, DFU_XFER & 0xFF, DFU_XFER >> 8, 0x1A, 0x01 /* DFU functional descriptor */
};
static const char *const dfu_str[] = { "STMicroelectronics", "STM32  BOOTLOADER", "357A37643235",
	"@Internal Flash  /0x08000000/128*002Kg" };

struct libusb_context {
	int debug; /* messages to stderr: 1 errors, 4 debug too */
};

typedef struct libusb_device {
	uint8_t bus, address;
	const uint8_t *dev_desc, *cfg_desc;
	const char *const *strings;
	int nstrings;
	const uint16_t *ports;
	struct libusb_config_descriptor *config; /* parsed on first libusb_get_config_descriptor */
	struct libusb_context *ctx;              /* the context that listed it last */
} libusb_device;

typedef struct libusb_device_handle {
	libusb_device *dev;
	struct libusb_context *ctx;
	int configuration;
	int claimed[MAX_IFACES];
	int fd[MAX_IFACES];
	pthread_mutex_t lock;
} libusb_device_handle;

static libusb_device devices[] = {
	{ 1, 5, board_dev, board_cfg, board_str, 6, board_ports, NULL, NULL },
	{ 1, 6, dfu_dev, dfu_cfg, dfu_str, 4, NULL, NULL, NULL },
};
#define NDEVICES ((int)(sizeof(devices) / sizeof(devices[0])))
#define DFU_DEVICE (&devices[1])

static struct libusb_context default_ctx;  /* the context of libusb_init(NULL) and of NULL arguments */
static pthread_mutex_t global_lock = PTHREAD_MUTEX_INITIALIZER;

#define LOG(ctx, level, name, ...) do { if ((ctx) && (ctx)->debug >= (level)) { \
	fprintf(stderr, "libusb: %s [%s] ", (level) == 1 ? "error" : "debug", name); \
	fprintf(stderr, __VA_ARGS__); fputc('\n', stderr); } } while (0)

/* ---------------------------------------------------------------------------------------------------- */
/* Library, context and device list                                                                      */

API const struct libusb_version *libusb_get_version(void)
{
	static const struct libusb_version version = { 1, 0, 26, 0, "", "embtools libusb-1.0 stand-in" };
	return &version;
}

API int libusb_init(struct libusb_context **ctx)
{
	if (ctx) {
		*ctx = calloc(1, sizeof(struct libusb_context));
		if (!*ctx)
			return LIBUSB_ERROR_NO_MEM;
	}
	return LIBUSB_SUCCESS;
}

API void libusb_exit(struct libusb_context *ctx)
{
	for (int i = 0; i < NDEVICES; i++)
		if (devices[i].ctx == ctx)
			devices[i].ctx = NULL;
	if (ctx != &default_ctx)
		free(ctx);
}

API void libusb_set_debug(struct libusb_context *ctx, int level)
{
	(ctx ? ctx : &default_ctx)->debug = level;
}

API const char *libusb_error_name(int code)
{
	switch (code) {
	case LIBUSB_SUCCESS: return "LIBUSB_SUCCESS / LIBUSB_TRANSFER_COMPLETED";
	case LIBUSB_ERROR_IO: return "LIBUSB_ERROR_IO";
	case LIBUSB_ERROR_INVALID_PARAM: return "LIBUSB_ERROR_INVALID_PARAM";
	case LIBUSB_ERROR_ACCESS: return "LIBUSB_ERROR_ACCESS";
	case LIBUSB_ERROR_NO_DEVICE: return "LIBUSB_ERROR_NO_DEVICE";
	case LIBUSB_ERROR_NOT_FOUND: return "LIBUSB_ERROR_NOT_FOUND";
	case LIBUSB_ERROR_BUSY: return "LIBUSB_ERROR_BUSY";
	case LIBUSB_ERROR_TIMEOUT: return "LIBUSB_ERROR_TIMEOUT";
	case LIBUSB_ERROR_OVERFLOW: return "LIBUSB_ERROR_OVERFLOW";
	case LIBUSB_ERROR_PIPE: return "LIBUSB_ERROR_PIPE";
	case LIBUSB_ERROR_INTERRUPTED: return "LIBUSB_ERROR_INTERRUPTED";
	case LIBUSB_ERROR_NO_MEM: return "LIBUSB_ERROR_NO_MEM";
	case LIBUSB_ERROR_NOT_SUPPORTED: return "LIBUSB_ERROR_NOT_SUPPORTED";
	case LIBUSB_ERROR_OTHER: return "LIBUSB_ERROR_OTHER";
	default: return "**UNKNOWN**";
	}
}

API ssize_t libusb_get_device_list(struct libusb_context *ctx, libusb_device ***list)
{
	libusb_device **l = calloc(NDEVICES + 1, sizeof(*l));
	if (!l)
		return LIBUSB_ERROR_NO_MEM;
	for (int i = 0; i < NDEVICES; i++) {
		l[i] = &devices[i];
		devices[i].ctx = ctx ? ctx : &default_ctx;
	}
	*list = l;
	return NDEVICES;
}

API void libusb_free_device_list(libusb_device **list, int unref_devices)
{
	(void)unref_devices; /* the devices stay plugged in */
	free(list);
}

API uint8_t libusb_get_bus_number(libusb_device *dev)
{
	return dev->bus;
}

API uint8_t libusb_get_device_address(libusb_device *dev)
{
	return dev->address;
}

/* ---------------------------------------------------------------------------------------------------- */
/* Descriptors                                                                                           */

static uint16_t u16(const uint8_t *p)
{
	return (uint16_t)(p[0] | p[1] << 8);
}

API int libusb_get_device_descriptor(libusb_device *dev, struct libusb_device_descriptor *d)
{
	const uint8_t *p = dev->dev_desc;
	d->bLength = p[0]; d->bDescriptorType = p[1]; d->bcdUSB = u16(p + 2);
	d->bDeviceClass = p[4]; d->bDeviceSubClass = p[5]; d->bDeviceProtocol = p[6]; d->bMaxPacketSize0 = p[7];
	d->idVendor = u16(p + 8); d->idProduct = u16(p + 10); d->bcdDevice = u16(p + 12);
	d->iManufacturer = p[14]; d->iProduct = p[15]; d->iSerialNumber = p[16]; d->bNumConfigurations = p[17];
	return LIBUSB_SUCCESS;
}

/* Parses the raw configuration descriptor into libusb's structures (one alternate setting per interface). */
static struct libusb_config_descriptor *parse_config(const uint8_t *raw)
{
	int total = u16(raw + 2), nif = raw[4];
	struct libusb_config_descriptor *c = calloc(1, sizeof(*c));
	struct libusb_interface *ifs = calloc(nif, sizeof(*ifs));
	c->bLength = raw[0]; c->bDescriptorType = raw[1]; c->wTotalLength = (uint16_t)total;
	c->bNumInterfaces = raw[4]; c->bConfigurationValue = raw[5]; c->iConfiguration = raw[6];
	c->bmAttributes = raw[7]; c->MaxPower = raw[8];
	c->interface = ifs;
	struct libusb_interface_descriptor *alt = NULL;
	struct libusb_endpoint_descriptor *eps = NULL;
	int nep = 0;
	for (int i = raw[0]; i + 1 < total && raw[i]; i += raw[i]) {
		const uint8_t *p = raw + i;
		if (p[1] == 4 && p[2] < nif) {
			alt = calloc(1, sizeof(*alt));
			alt->bLength = p[0]; alt->bDescriptorType = p[1]; alt->bInterfaceNumber = p[2];
			alt->bAlternateSetting = p[3]; alt->bNumEndpoints = p[4]; alt->bInterfaceClass = p[5];
			alt->bInterfaceSubClass = p[6]; alt->bInterfaceProtocol = p[7]; alt->iInterface = p[8];
			eps = calloc(p[4] ? p[4] : 1, sizeof(*eps));
			alt->endpoint = eps;
			nep = 0;
			ifs[p[2]].altsetting = alt;
			ifs[p[2]].num_altsetting = 1;
		} else if (p[1] == 5 && alt && nep < alt->bNumEndpoints) {
			struct libusb_endpoint_descriptor *e = &eps[nep++];
			e->bLength = p[0]; e->bDescriptorType = p[1]; e->bEndpointAddress = p[2];
			e->bmAttributes = p[3]; e->wMaxPacketSize = u16(p + 4); e->bInterval = p[6];
		} else if (alt) {
			if (!alt->extra)
				alt->extra = p;
			alt->extra_length += p[0];
		}
	}
	return c;
}

API int libusb_get_config_descriptor(libusb_device *dev, uint8_t config_index, struct libusb_config_descriptor **config)
{
	if (config_index != 0)
		return LIBUSB_ERROR_NOT_FOUND;
	pthread_mutex_lock(&global_lock);
	if (!dev->config)
		dev->config = parse_config(dev->cfg_desc);
	pthread_mutex_unlock(&global_lock);
	*config = dev->config;
	return LIBUSB_SUCCESS;
}

/* Finds the interface and attributes of an endpoint in the raw configuration descriptor. */
static int find_endpoint(libusb_device *dev, uint8_t ep, int *iface, int *attr)
{
	const uint8_t *raw = dev->cfg_desc;
	int total = u16(raw + 2), cur = -1;
	for (int i = raw[0]; i + 1 < total && raw[i]; i += raw[i]) {
		if (raw[i + 1] == 4)
			cur = raw[i + 2];
		else if (raw[i + 1] == 5 && raw[i + 2] == ep) {
			*iface = cur;
			*attr = raw[i + 3];
			return LIBUSB_SUCCESS;
		}
	}
	return LIBUSB_ERROR_NOT_FOUND;
}

/* GET_DESCRIPTOR(STRING): index 0 is the language list (US English), the others UTF-16LE text. */
static int string_descriptor(libusb_device *dev, int index, uint8_t *data, int len)
{
	uint8_t d[255];
	int n;
	if (index == 0) {
		d[2] = 0x09; d[3] = 0x04;
		n = 4;
	} else if (index <= dev->nstrings) {
		const char *s = dev->strings[index - 1];
		for (n = 2; *s && n + 1 < (int)sizeof(d); s++) {
			d[n++] = (uint8_t)*s;
			d[n++] = 0;
		}
	} else
		return LIBUSB_ERROR_PIPE;
	d[0] = (uint8_t)n;
	d[1] = 3;
	n = n < len ? n : len;
	memcpy(data, d, n);
	return n;
}

/* ---------------------------------------------------------------------------------------------------- */
/* Open, configure, claim: a claimed board interface is a TCP connection to its port                     */

API int libusb_open(libusb_device *dev, libusb_device_handle **handle)
{
	libusb_device_handle *h = calloc(1, sizeof(*h));
	if (!h)
		return LIBUSB_ERROR_NO_MEM;
	h->dev = dev;
	h->ctx = dev->ctx;
	h->configuration = 1;
	for (int i = 0; i < MAX_IFACES; i++)
		h->fd[i] = -1;
	pthread_mutex_init(&h->lock, NULL);
	*handle = h;
	return LIBUSB_SUCCESS;
}

API libusb_device_handle *libusb_open_device_with_vid_pid(struct libusb_context *ctx, uint16_t vid, uint16_t pid)
{
	for (int i = 0; i < NDEVICES; i++) {
		libusb_device_handle *h;
		if (u16(devices[i].dev_desc + 8) != vid || u16(devices[i].dev_desc + 10) != pid)
			continue;
		devices[i].ctx = ctx ? ctx : &default_ctx;
		return libusb_open(&devices[i], &h) == LIBUSB_SUCCESS ? h : NULL;
	}
	return NULL;
}

static void disconnect(libusb_device_handle *h, int iface)
{
	pthread_mutex_lock(&h->lock);
	if (h->fd[iface] >= 0) {
		close(h->fd[iface]);
		h->fd[iface] = -1;
	}
	pthread_mutex_unlock(&h->lock);
}

/* Connects the interface to its TCP port unless it is connected; returns the socket or -1. */
static int connection(libusb_device_handle *h, int iface, const char *caller)
{
	pthread_mutex_lock(&h->lock);
	int fd = h->fd[iface];
	if (fd < 0 && h->dev->ports) {
		struct sockaddr_in a;
		memset(&a, 0, sizeof(a));
		a.sin_family = AF_INET;
		a.sin_port = htons(h->dev->ports[iface]);
		a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
		if (fd >= 0 && connect(fd, (struct sockaddr *)&a, sizeof(a)) == 0) {
			int one = 1;
			setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
			LOG(h->ctx, 4, caller, "interface %d connected to 127.0.0.1:%d", iface, h->dev->ports[iface]);
		} else {
			LOG(h->ctx, 1, caller, "interface %d: nothing answers on 127.0.0.1:%d (%s)", iface, h->dev->ports[iface],
				strerror(errno));
			if (fd >= 0)
				close(fd);
			fd = -1;
		}
		h->fd[iface] = fd;
	}
	pthread_mutex_unlock(&h->lock);
	return fd;
}

API int libusb_set_configuration(libusb_device_handle *h, int configuration)
{
	if (configuration != 1 && configuration != 0 && configuration != -1)
		return LIBUSB_ERROR_NOT_FOUND;
	for (int i = 0; i < MAX_IFACES; i++)
		if (h->claimed[i] && configuration != h->configuration)
			return LIBUSB_ERROR_BUSY;
	h->configuration = configuration < 0 ? 0 : configuration;
	return LIBUSB_SUCCESS;
}

API int libusb_claim_interface(libusb_device_handle *h, int iface)
{
	if (iface < 0 || iface >= h->dev->cfg_desc[4])
		return LIBUSB_ERROR_NOT_FOUND;
	h->claimed[iface] = 1;
	if (h->dev->ports)
		connection(h, iface, "libusb_claim_interface");
	return LIBUSB_SUCCESS;
}

API int libusb_release_interface(libusb_device_handle *h, int iface)
{
	if (iface < 0 || iface >= MAX_IFACES || !h->claimed[iface])
		return LIBUSB_ERROR_NOT_FOUND;
	h->claimed[iface] = 0;
	disconnect(h, iface);
	return LIBUSB_SUCCESS;
}

API void libusb_close(libusb_device_handle *h)
{
	if (!h)
		return;
	for (int i = 0; i < MAX_IFACES; i++)
		disconnect(h, i);
	pthread_mutex_destroy(&h->lock);
	free(h);
}

static void dfu_reset(void);

API int libusb_reset_device(libusb_device_handle *h)
{
	for (int i = 0; i < MAX_IFACES; i++)
		disconnect(h, i);
	if (h->dev == DFU_DEVICE)
		dfu_reset();
	return LIBUSB_SUCCESS;
}

API int libusb_clear_halt(libusb_device_handle *h, unsigned char endpoint)
{
	int iface, attr;
	return find_endpoint(h->dev, endpoint, &iface, &attr);
}

/* ---------------------------------------------------------------------------------------------------- */
/* Bulk and interrupt transfers                                                                          */

static int transfer(libusb_device_handle *h, unsigned char ep, int type, unsigned char *data, int length,
	int *transferred, unsigned int timeout, const char *caller)
{
	int iface, attr, fd;
	int dummy;
	if (!transferred)
		transferred = &dummy;
	*transferred = 0;
	if (find_endpoint(h->dev, ep, &iface, &attr) != LIBUSB_SUCCESS)
		return LIBUSB_ERROR_NOT_FOUND;
	if ((attr & 3) != type || length < 0 || (length > 0 && !data))
		return LIBUSB_ERROR_INVALID_PARAM;
	if ((fd = connection(h, iface, caller)) < 0)
		return LIBUSB_ERROR_IO;
	if (!(ep & 0x80)) {
		/* OUT: everything goes to the peer */
		int done = 0;
		while (done < length) {
			ssize_t n = send(fd, data + done, length - done, MSG_NOSIGNAL);
			if (n < 0 && errno == EINTR)
				continue;
			if (n <= 0) {
				*transferred = done;
				disconnect(h, iface);
				return LIBUSB_ERROR_NO_DEVICE;
			}
			done += (int)n;
		}
		*transferred = done;
		return LIBUSB_SUCCESS;
	}
	/* IN: what the peer has sent, up to length; nothing within the timeout (0: none) times out */
	struct pollfd p = { fd, POLLIN, 0 };
	int r;
	do
		r = poll(&p, 1, timeout ? (int)timeout : -1);
	while (r < 0 && errno == EINTR);
	if (r == 0)
		return LIBUSB_ERROR_TIMEOUT;
	ssize_t n = r > 0 ? recv(fd, data, length, MSG_DONTWAIT) : -1;
	if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK))
		return LIBUSB_ERROR_TIMEOUT;
	if (n <= 0) {
		disconnect(h, iface);
		return LIBUSB_ERROR_NO_DEVICE;
	}
	*transferred = (int)n;
	return LIBUSB_SUCCESS;
}

API int libusb_bulk_transfer(libusb_device_handle *h, unsigned char endpoint, unsigned char *data, int length,
	int *transferred, unsigned int timeout)
{
	return transfer(h, endpoint, 2, data, length, transferred, timeout, "libusb_bulk_transfer");
}

API int libusb_interrupt_transfer(libusb_device_handle *h, unsigned char endpoint, unsigned char *data, int length,
	int *transferred, unsigned int timeout)
{
	return transfer(h, endpoint, 3, data, length, transferred, timeout, "libusb_interrupt_transfer");
}

/* ---------------------------------------------------------------------------------------------------- */
/* The STM32 DFU bootloader: DFU 1.1a states and ST's DfuSe commands on a flash image                    */

enum { DFU_DETACH, DFU_DNLOAD, DFU_UPLOAD, DFU_GETSTATUS, DFU_CLRSTATUS, DFU_GETSTATE, DFU_ABORT };
enum { ST_APP_IDLE, ST_APP_DETACH, ST_IDLE, ST_DNLOAD_SYNC, ST_DNBUSY, ST_DNLOAD_IDLE, ST_MANIFEST_SYNC,
	ST_MANIFEST, ST_MANIFEST_WAIT_RESET, ST_UPLOAD_IDLE, ST_ERROR };
enum { OK, ERR_TARGET, ERR_FILE, ERR_WRITE, ERR_ERASE, ERR_CHECK_ERASED, ERR_PROG, ERR_VERIFY, ERR_ADDRESS,
	ERR_NOTDONE, ERR_FIRMWARE, ERR_VENDOR, ERR_USBR, ERR_POR, ERR_UNKNOWN, ERR_STALLEDPKT };

#define ERASE_MS 50  /* bwPollTimeout the bootloader asks for after an erase or a write */

static struct {
	uint8_t status, state;
	uint32_t poll_ms;
	uint32_t pointer;       /* DfuSe address pointer */
	uint16_t block;         /* wBlockNum of the pending DNLOAD */
	uint16_t len;
	uint8_t buf[DFU_XFER];  /* data of the pending DNLOAD */
} dfu = { .status = OK, .state = ST_IDLE, .pointer = FLASH_BASE };
static uint8_t flash[FLASH_SIZE]; /* the flash image, programmed with zeros until erased */

static void dfu_reset(void)
{
	dfu.status = OK;
	dfu.state = ST_IDLE;
	dfu.poll_ms = 0;
}

static int in_flash(uint32_t address, uint32_t len)
{
	return address >= FLASH_BASE && len <= FLASH_SIZE && address - FLASH_BASE <= FLASH_SIZE - len;
}

static int dfu_stall(void)
{
	dfu.status = ERR_STALLEDPKT;
	dfu.state = ST_ERROR;
	return LIBUSB_ERROR_PIPE;
}

/* Carries out the pending DNLOAD (on the GETSTATUS that follows it); returns the status. */
static uint8_t dfu_execute(void)
{
	uint8_t *b = dfu.buf;
	uint32_t address = dfu.len >= 5 ? (uint32_t)(b[1] | b[2] << 8 | b[3] << 16 | (uint32_t)b[4] << 24) : 0;
	if (dfu.block == 0) {
		if (dfu.len == 1 && b[0] == 0x00)      /* get commands */
			return OK;
		if (dfu.len == 5 && b[0] == 0x21) {    /* set address pointer */
			if (!in_flash(address, 1))
				return ERR_TARGET;
			dfu.pointer = address;
			return OK;
		}
		if (dfu.len == 5 && b[0] == 0x41) {    /* erase the page holding the address */
			if (!in_flash(address, 1))
				return ERR_TARGET;
			memset(flash + (address - FLASH_BASE) / FLASH_PAGE * FLASH_PAGE, 0xFF, FLASH_PAGE);
			return OK;
		}
		if (dfu.len == 1 && (b[0] == 0x41 || b[0] == 0x92)) { /* mass erase; read unprotect erases too */
			memset(flash, 0xFF, FLASH_SIZE);
			return OK;
		}
		return ERR_UNKNOWN;
	}
	if (dfu.block == 1)
		return ERR_STALLEDPKT;
	/* data: written at ((wBlockNum - 2) * wTransferSize) + address pointer, onto erased flash only */
	address = dfu.pointer + (uint32_t)(dfu.block - 2) * DFU_XFER;
	if (!in_flash(address, dfu.len))
		return ERR_ADDRESS;
	uint8_t *f = flash + (address - FLASH_BASE);
	for (int i = 0; i < dfu.len; i++)
		if (f[i] != 0xFF && f[i] != b[i])
			return ERR_PROG;
	memcpy(f, b, dfu.len);
	return OK;
}

static int dfu_request(uint8_t type, uint8_t request, uint16_t value, unsigned char *data, uint16_t length)
{
	if (type == 0x21 && request == DFU_DNLOAD) {
		if (length == 0 && dfu.state == ST_DNLOAD_IDLE) {  /* leave DFU */
			dfu.state = ST_MANIFEST_SYNC;
			return 0;
		}
		if ((dfu.state != ST_IDLE && dfu.state != ST_DNLOAD_IDLE) || length == 0 || length > DFU_XFER)
			return dfu_stall();
		memcpy(dfu.buf, data, length);
		dfu.len = length;
		dfu.block = value;
		dfu.state = ST_DNLOAD_SYNC;
		return length;
	}
	if (type == 0x21 && request == DFU_CLRSTATUS) {
		dfu_reset();
		return 0;
	}
	if (type == 0x21 && request == DFU_ABORT) {
		if (dfu.state == ST_ERROR || dfu.state == ST_DNBUSY || dfu.state == ST_MANIFEST)
			return dfu_stall();
		dfu_reset();
		return 0;
	}
	if (type == 0xA1 && request == DFU_GETSTATUS) {
		if (length < 6)
			return dfu_stall();
		switch (dfu.state) {
		case ST_DNLOAD_SYNC:
			dfu.status = dfu_execute();
			dfu.state = dfu.status == OK ? ST_DNBUSY : ST_ERROR;
			dfu.poll_ms = dfu.status == OK && !(dfu.block == 0 && dfu.buf[0] != 0x41) ? ERASE_MS : 0;
			break;
		case ST_DNBUSY:
			dfu.state = ST_DNLOAD_IDLE;
			dfu.poll_ms = 0;
			break;
		case ST_MANIFEST_SYNC:
			dfu.state = ST_MANIFEST;
			break;
		case ST_MANIFEST:
			dfu.state = ST_MANIFEST_WAIT_RESET;
			break;
		}
		uint8_t s[6] = { dfu.status, dfu.poll_ms & 0xFF, (dfu.poll_ms >> 8) & 0xFF, (dfu.poll_ms >> 16) & 0xFF,
			dfu.state, 0 };
		memcpy(data, s, 6);
		return 6;
	}
	if (type == 0xA1 && request == DFU_GETSTATE) {
		if (length < 1)
			return dfu_stall();
		data[0] = dfu.state;
		return 1;
	}
	if (type == 0xA1 && request == DFU_UPLOAD) {
		if (dfu.state != ST_IDLE && dfu.state != ST_UPLOAD_IDLE)
			return dfu_stall();
		if (value == 0) {                          /* the commands the bootloader knows */
			static const uint8_t cmds[] = { 0x00, 0x21, 0x41, 0x92 };
			int n = length < sizeof(cmds) ? length : (int)sizeof(cmds);
			memcpy(data, cmds, n);
			dfu.state = ST_IDLE;
			return n;
		}
		uint32_t address = dfu.pointer + (uint32_t)(value - 2) * length;
		if (value == 1 || !in_flash(address, length)) {
			dfu.status = ERR_ADDRESS;
			dfu.state = ST_ERROR;
			return LIBUSB_ERROR_PIPE;
		}
		memcpy(data, flash + (address - FLASH_BASE), length);
		dfu.state = ST_UPLOAD_IDLE;
		return length;
	}
	return dfu_stall();
}

/* ---------------------------------------------------------------------------------------------------- */
/* Control transfers: the standard requests of both devices, the DFU class requests of the bootloader   */

API int libusb_control_transfer(libusb_device_handle *h, uint8_t request_type, uint8_t request, uint16_t value,
	uint16_t index, unsigned char *data, uint16_t length, unsigned int timeout)
{
	(void)timeout;
	libusb_device *dev = h->dev;
	if (length > 0 && !data)
		return LIBUSB_ERROR_INVALID_PARAM;
	if (request_type == 0x80 && request == 6) {    /* GET_DESCRIPTOR */
		const uint8_t *d = NULL;
		int n = 0;
		switch (value >> 8) {
		case 1: d = dev->dev_desc; n = 18; break;
		case 2: if ((value & 0xFF) == 0) { d = dev->cfg_desc; n = u16(dev->cfg_desc + 2); } break;
		case 3: return string_descriptor(dev, value & 0xFF, data, length);
		}
		if (!d)
			return LIBUSB_ERROR_PIPE;
		n = n < length ? n : length;
		memcpy(data, d, n);
		return n;
	}
	if (request_type == 0x80 && request == 8 && length >= 1) { /* GET_CONFIGURATION */
		data[0] = (uint8_t)h->configuration;
		return 1;
	}
	if (request_type == 0x00 && request == 9)      /* SET_CONFIGURATION */
		return libusb_set_configuration(h, value) == LIBUSB_SUCCESS ? 0 : LIBUSB_ERROR_PIPE;
	if (dev == DFU_DEVICE && (request_type == 0x21 || request_type == 0xA1) && index == 0) {
		pthread_mutex_lock(&global_lock);
		int r = dfu_request(request_type, request, value, data, length);
		pthread_mutex_unlock(&global_lock);
		return r;
	}
	return LIBUSB_ERROR_PIPE;
}
